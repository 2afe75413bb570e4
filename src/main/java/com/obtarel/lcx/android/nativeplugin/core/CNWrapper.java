/*
 * Drives the wrapper module's CNWrapperProvider singleton only through reflection.
 * initNativePlugin builds a dynamic proxy of the wrapper's ProviderCallback interface and hands it
 * to the provider's init. From then on, each callback the wrapper makes lands in the proxy's
 * handler and is routed by method name to StoreProviderCallback, LCXSDK, MessageManager or the
 * stored GovPolicySignInCallback. The two callMethod overloads call any provider method by name,
 * and governmentPurchaseNotify swaps in the real-name callback before calling, so results go to
 * the callback set last.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.LCXNativeException;
import com.obtarel.lcx.android.nativeplugin.core.model.IncompletePurchases;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseFinishResult;
import com.obtarel.lcx.android.nativeplugin.core.model.PurchaseResult;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.google.gson.Gson;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * 중국용 SDK 호출 API wrapping 클래스.
 * 이 클래스는 리플렉션을 이용하여 wrapper 모듈에 지정된 공통 API를 호출한다.
 */
public class CNWrapper {

    private static final String TAG = CNWrapper.class.getSimpleName();
    private static final String WRAPPER_PACKAGE_NAME = "com.obtarel.lcx.android.nativeplugin.wrapper";
    private static final String WRAPPER_INTERFACE_PACKAGE_NAME = WRAPPER_PACKAGE_NAME + ".base.interfaces";
    public static final String WRAPPER_PROVIDER_NAME = ".CNWrapperProvider";
    private static final String WRAPPER_INTERFACE_NAME = ".ProviderCallback";

    /**
     * Created eagerly, so govPolicySignInCallback is shared by all callers of getInstance.
     */
    private static final CNWrapper instance = new CNWrapper();

    /**
     * Null until governmentPurchaseNotify runs; onRealNameResult callbacks that arrive before then
     * are dropped.
     */
    private GovPolicySignInCallback govPolicySignInCallback;

    public static CNWrapper getInstance() {
        return instance;
    }

    /**
     * wrapper 모듈의 Provider 를 초기화하고 콜백을 설정한다.
     */
    void initNativePlugin(Activity activity, String serverDomain, String serverAppId, String serverVersion, String storeType, StoreProvider.StoreProviderCallback storeProviderCallback) throws LCXNativeException {
        try {
            // The interface is loaded through the activity's class loader and the proxy is made
            // with that same loader, so the proxy's type is the one named in the init signature
            // below.
            Object proxy = Proxy.newProxyInstance(activity.getClassLoader(), new Class<?>[]{getInterfaceClazz(activity)}, new InvocationHandler() {

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                    // Stays null for every named callback, so each of them returns null to the
                    // wrapper.
                    Object result = null;

                    String methodName = method.getName();
                    switch (methodName) {
                        case MethodName.INIT:    // onInitResult

                            // Only the JSON string is passed on; the three error fields are always
                            // null here.
                            storeProviderCallback.onInitResult((String)args[0], null, null, null);
                            break;

                        case MethodName.ACCESS_TOKEN_EXPIRED:    // onAccessTokenExpired

                            MessageManager.sendMessage("onAccessTokenExpired", new Result((String)args[0], null, null, null).toJsonString());
                            break;

                        case MethodName.STORE_INFO:    // getStoreInfo

                            LCXSDK.setResult(new Result((String)args[0], null, null, null));
                            break;

                        case MethodName.NATIVE_PLUGIN_SIGNOUT:    // onNativePluginSignOut

                            LCXSDK.SignOutNotifyFromNative((String)args[0], null, null, null);
                            break;

                        case MethodName.SIGN_OUT:    // onSignOut

                            storeProviderCallback.onCompleteSignOut(null, null, null, null);
                            break;

                        case MethodName.PRODUCT_LIST:    // onGetProductList

                            // The arguments are taken as list, error message, error type and error
                            // code, in that order, and passed through unchanged.
                            storeProviderCallback.onGetProductList((List)args[0], (String)args[1], (String)args[2], (String)args[3]);
                            break;

                        case MethodName.PURCHASE_RESULT:    // onPurchaseResult

                            // Gson returns null for a null string, so a callback without JSON
                            // gives a null purchaseResult; malformed JSON throws out of the
                            // handler back to the wrapper.
                            PurchaseResult purchaseResult = new Gson().fromJson((String)args[0], PurchaseResult.class);

                            storeProviderCallback.onPurchaseResult(purchaseResult, (String)args[1], (String)args[2], (String)args[3]);
                            break;

                        case MethodName.FINISH_PURCHASE:    // onFinishPurchaseTransactionResult

                            PurchaseFinishResult purchaseFinishResult = new Gson().fromJson((String)args[0], PurchaseFinishResult.class);

                            storeProviderCallback.onFinishPurchaseTransactionResult(purchaseFinishResult, (String)args[1], (String)args[2], (String)args[3]);
                            break;

                        case MethodName.MESSAGE_RECEIVED:    // onMessageReceived

                            MessageManager.sendMessage("OnReceiveMessage", new Result((String)args[0], null, null, null).toJsonString());
                            break;

                        case MethodName.ON_REAL_NAME_RESULT:    // onRealNameResult

                            if (govPolicySignInCallback != null) {
                                govPolicySignInCallback.onRealName((String)args[0], null, null, null);
                            }
                            break;

                        case MethodName.INCOMPLETE_PURCHASE:    // onGetIncompletePurchases

                            IncompletePurchases incompletePurchases = new Gson().fromJson((String)args[0], IncompletePurchases.class);

                            storeProviderCallback.onGetIncompletePurchases(incompletePurchases, (String)args[1], (String)args[2], (String)args[3]);
                            break;

                        default:
                            // Object's methods answer for this handler, the proxy being equal only
                            // to itself; other callback methods do nothing.
                            if (method.getDeclaringClass() == Object.class) {
                                // equals compares by identity, while hashCode and toString are
                                // answered by the handler object itself.
                                result = methodName.equals("equals") ? proxy == args[0] : method.invoke(this, args);
                            }
                    }

                    return result;

                }
            });

            // The saved sign-in session token goes to init third, between serverDomain and
            // serverAppId, so the invoke order differs from this method's parameter order.
            String signInSessionToken = LCXSDK.loadSignInSessionToken(activity);

            getProviderClazz().getMethod("init", Activity.class, String.class, String.class, String.class, String.class, String.class, getInterfaceClazz(activity)).
                    invoke(getProvider(), activity, serverDomain, signInSessionToken, serverAppId, serverVersion, storeType, proxy);

        } catch (Exception e) {

            // On any failure, such as a missing wrapper module, no init result will come, so init
            // fails with CORE_STORE_PLUGIN_ERROR instead of waiting.
            e.printStackTrace();
            throw new LCXNativeException(e.toString(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());

        }
    }

    // wrapper Provider 의 싱글톤 인스턴스를 취득한다
    private Object getProvider() throws Exception {
        // Looks up getInstance on each call and invokes it with a null target, so it must be a
        // static method declared in the provider class itself.
        Class<?> clazz = getProviderClazz();
        Method instanceMethod = clazz.getDeclaredMethod("getInstance");
        return instanceMethod.invoke(null);
    }

    private Class<?> getProviderClazz() throws Exception {
        return Class.forName(WRAPPER_PACKAGE_NAME + WRAPPER_PROVIDER_NAME);
    }

    private Class<?> getInterfaceClazz(Activity activity) throws Exception {
        return activity.getClassLoader().loadClass(WRAPPER_INTERFACE_PACKAGE_NAME + WRAPPER_INTERFACE_NAME);
    }

    /*
    * 메소드 이름과 가변인자를 이용하여 리플렉션으로 지정 메쏘드 호출
    * 첫번째 인자의 파라메터 타입은 Activity 로 취급한다
    * */
    public Object callMethod(final String methodName, Object... args) {

        try {
            Class<?> clazz = getProviderClazz();

            // Types come from each argument's runtime class, then the first is forced to Activity:
            // callMethod("reportAdEvent", activity, "ev", "{}") looks up reportAdEvent(Activity,
            // String, String). A boxed Integer looks for an Integer parameter, not int, and a null
            // argument throws inside the try, which ends in null.
            Class<?>[] parameterTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                parameterTypes[i] = args[i].getClass();
            }

            if (parameterTypes.length > 0) {
                parameterTypes[0] = Activity.class;
            }

            Method method = clazz.getMethod(methodName, parameterTypes);
            return method.invoke(getProvider(), args);

        } catch (Exception e) {

            e.printStackTrace();

        }

        // A null return means either a failure or a method with no return value.
        return null;
    }

    /*
    * 메소드 이름, 파라메터 타입과 파라메터 값을 이용하여 리플렉션으로 지정 메쏘드 호출
    * */
    public void callMethod(final String methodName, Class<?>[] parameterTypes, Object[] args) {

        // Caller-given types let null arguments and primitive parameters work, which the other
        // overload cannot handle.
        try {
            Class<?> clazz = getProviderClazz();
            Method method = clazz.getMethod(methodName, parameterTypes);
            method.invoke(getProvider(), args);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    // 정책 관련 callback 을 설정하고 지정 메소드를 호출한다
    public void governmentPurchaseNotify(GovPolicySignInCallback govPolicySignInCallback, final String methodName, Object... args) {
        // Stored before the call so that a real-name result raised during it already finds this
        // callback; each call replaces the previous one.
        this.govPolicySignInCallback = govPolicySignInCallback;
        callMethod(methodName, args);
    }

    /**
     * Each value must equal a ProviderCallback method name exactly, because the handler switches
     * on method.getName(); unknown names fall to the default branch and do nothing.
     */
    private static class MethodName {
        private static final String INIT = "onInitResult";
        private static final String ACCESS_TOKEN_EXPIRED = "onAccessTokenExpired";
        private static final String STORE_INFO = "getStoreInfo";
        private static final String NATIVE_PLUGIN_SIGNOUT = "onNativePluginSignOut";
        private static final String SIGN_OUT = "onSignOut";
        private static final String PRODUCT_LIST = "onGetProductList";
        private static final String PURCHASE_RESULT = "onPurchaseResult";
        private static final String FINISH_PURCHASE = "onFinishPurchaseTransactionResult";
        private static final String MESSAGE_RECEIVED = "onMessageReceived";
        private static final String ON_REAL_NAME_RESULT = "onRealNameResult";
        private static final String INCOMPLETE_PURCHASE = "onGetIncompletePurchases";
    }

    /**
     * Called only from the onRealNameResult branch, with the JSON string and three null error
     * fields.
     */
    public interface GovPolicySignInCallback {
        // 실명 인증 결과 통지
        void onRealName(String jsonResultToken, String errorMessage, String errorType, String errorCode);
    }

}
