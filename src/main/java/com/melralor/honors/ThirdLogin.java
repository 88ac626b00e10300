/*
 * Signs the user in with a HONOR ID and hands the profile to the app's own account system in
 * mycloud. OauthLogin tries a silent sign-in first; for status 55 or 31 it opens the interactive
 * sign-in page through the launcher, whose result intent must then be passed to LoginResult. Both
 * success paths reach setAppLogin, which posts the id token to the tokeninfo endpoint and copies
 * the display name, email and subject into cloud before calling Login3 or Login. Each failure path
 * sends message 0 through uihand, which the constructor leaves null, so the caller must set it
 * before any login starts.
 */
package com.melralor.honors;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.hihonor.appmarketjointsdk.bean.init.AppParams;
import com.hihonor.appmarketjointsdk.callback.APICallback;
import com.hihonor.appmarketjointsdk.sdk.AMJointSdk;
import com.hihonor.cloudservice.common.ApiException;
import com.hihonor.cloudservice.support.account.HonorIdSignInManager;
import com.hihonor.cloudservice.support.account.request.SignInOptionBuilder;
import com.hihonor.cloudservice.support.account.request.SignInOptions;
import com.hihonor.cloudservice.support.account.result.SignInAccountInfo;
import com.hihonor.cloudservice.tasks.OnFailureListener;
import com.hihonor.cloudservice.tasks.OnSuccessListener;
import com.hihonor.cloudservice.tasks.Task;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class ThirdLogin
{
    /**
     * Receives message 0 when a login attempt fails; nothing in this class assigns it.
     */
    public Handler uihand;

    private static final String TAG = "Account";

    private Context context;

    /**
     * Starts the interactive sign-in page built by jumpAuthorization.
     */
    private ActivityResultLauncher launcher;
    /**
     * Receives the name, email and openid, and performs the app's own login once tokeninfo
     * answers.
     */
    private mycloud cloud;

    private String appid;

    public ThirdLogin(Context mcontext, ActivityResultLauncher l, mycloud cl)
    {
        context = mcontext;
        launcher = l;
        cloud = cl;

        // Read from a string resource; serves as the SDK appId and as the client id in both
        // sign-in requests.
        appid = mcontext.getString(R.string.the_appid);

    }

    //初始化登录信息
    private void initParams()
    {
        Log.i(TAG, "initParams， isClick = $isClick");

        // Logging is enabled and privacy consent is passed as granted; the outcome is only logged,
        // so nothing else waits on it.
        AMJointSdk.init(new AppParams.Builder().enableLog(true).appId(appid).setUserPrivacyState(true).build(), new APICallback()
        {
            @Override
            public void onSuccess(String res)
            {
                Log.i("sdkInit", "onSuccess->" + res);

            }

            @Override
            public void onFailure(int errCode, String resultMessage)
            {
                Log.i("sdkInit", "onFailure code->" + errCode + ",resultMessage->" + resultMessage);

            }
        });
    }

    /**
     * silentSignIn()方法用来进行静默登录，请求账号的邮箱地址。
     * 如果静默登录失败，会抛出ApiException异常。
     * 错误码为55和31时，调用jumpAuthorization()唤起HONOR ID登录页面，
     * 在其他异常时提示报错，同时通过handler发送失败消息。
     */
    public void OauthLogin()
    {
        // The silent request asks only for email, while jumpAuthorization also asks for the
        // openId.
        SignInOptions params = new SignInOptionBuilder(SignInOptions.DEFAULT_AUTH_REQUEST_PARAM).setClientId(appid).setEmail().createParams();
        Task<SignInAccountInfo> task = HonorIdSignInManager.getService(context, params).silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<SignInAccountInfo>()
        {
            @Override
            public void onSuccess(SignInAccountInfo accountInfo)
            {
                setAppLogin(accountInfo);
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception error)
            {
                ApiException apiError = (ApiException) error;
                if (apiError.getStatusCode() == 55 || apiError.getStatusCode() == 31)
                {
                    jumpAuthorization();
                }
                else {
                    // Any status other than 55 or 31 ends the attempt here: the user sees the
                    // message and the owner of uihand gets message 0.
                    String msg = error.getMessage();
                    Log.e(TAG, "error : " + msg);
                    Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();

                    uihand.obtainMessage(0).sendToTarget();
                }
            }
        });

    }

    /*
     *  Called when error.statusCode is 55 or 31; launches the HONOR ID sign-in page.
     */
    public void jumpAuthorization()
    {//授权登录操作
        Log.i(TAG, "jumpAuthorization");
        SignInOptions params = new SignInOptionBuilder(SignInOptions.DEFAULT_AUTH_REQUEST_PARAM)
                .setClientId(appid)
                .setEmail()
                .setOpenId()
                .createParams();

        // launch returns at once; the sign-in outcome arrives later as an intent through the
        // launcher's callback.
        Intent intent = HonorIdSignInManager.getService(context, params).getSignInIntent();
        launcher.launch(intent);    //要执行登录界面
    }

    /**
     * 登录成功之后，用获取到的id_token调用HONOR ID服务器的tokeninfo校验接口，
     * 获取用户名、邮箱和openId，再登录自己的账号系统。
     * 接口地址：httpsMethod=POST
     * 
     * @param accountInfo
     *            授权成功之后的账号信息，包含id_token
     */
    private void setAppLogin(SignInAccountInfo accountInfo)
    {
        // The ID token becomes the id_token form field that the tokeninfo endpoint validates.
        final String accessToken = accountInfo.getIdToken();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_token",accessToken);
        FormBody formBody = builder.build();

        String tokeninfo_url = "https://hnoauth-login.cloud.honor.com/oauth2/v3/tokeninfo";
        Request request = new Request.Builder().url(tokeninfo_url).post(formBody).build();
        // A new client is built for each login; enqueue returns at once and both callbacks run on
        // an OkHttp worker thread, not the main thread.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, final IOException e)
            {
                // OkHttp callbacks run on a worker thread; Toast needs the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });

                // A Handler accepts messages from any thread, so this is sent directly from the
                // worker thread and handled on uihand's looper.
                uihand.obtainMessage(0).sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The body is read once; an error status ends the login as a failure does.
                String object = response.body().string();
                if (!response.isSuccessful())
                {
                    uihand.obtainMessage(0).sendToTarget();
                    return;
                }

                // The tokeninfo claims display_name, email and sub are copied into cloud, with sub
                // as the openid.
                Json json = new Json(object);

                cloud.s_name = json.GetString("display_name");
                cloud.s_email =json.GetString("email");
                cloud.openid = json.GetString("sub");

                // With no provider recorded in s_oauth, the id is reset to 0 and the provider is
                // set to "honor" before Login3 runs; otherwise the stored values are kept and
                // Login runs. Either call happens on the OkHttp worker thread.
                if(cloud.s_oauth.isEmpty())
                {
                    cloud.s_id = 0;
                    cloud.s_oauth = "honor";

                    cloud.Login3();
                    return;
                }

                cloud.Login();



            }
        });

    }

    public void LoginResult(Intent data)
    {

        // Reads the outcome carried by the intent that the sign-in page returned through the
        // launcher.
        Task<SignInAccountInfo> task = HonorIdSignInManager.parseAuthResultFromIntent(data);
        // Every failure ends with handler message 0; an ApiException is also shown and logged.
        if (task.isSuccessful())
        {
            SignInAccountInfo account = task.getResult();
            // A successful interactive sign-in follows the same tokeninfo path as a successful
            // silent sign-in.
            setAppLogin(account);

        }
        else
        {
            Exception exception = task.getException();
            if (exception instanceof ApiException)
            {
                ApiException error = (ApiException) exception;
                // The text combines the status code and the error message, for example a status of
                // 31 followed by the SDK's message text.
                String msg = "登录失败 : " + error.getStatusCode() + " , errMsg = " + error.getMessage();
                Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();

                Log.e(TAG, msg);
            }
            uihand.obtainMessage(0).sendToTarget();
        }
    }




}
