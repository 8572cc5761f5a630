/*
 * Logs a user in. loginUser starts a LoginTask on the thread-pool executor, which posts the
 * username, password, a fixed "android" device type and the push id through ApiLogin in the
 * background. The raw JSONObject then goes to the LoginInterface on the main thread. The callback
 * sits in a static weak reference set by the constructor and shared by every instance. A null
 * response means the context was gone or the call threw.
 */
package com.pelrozo.masters.HttpConnections;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrozo.masters.API.ApiLogin;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Login Activity http request class
 */

public class LoginHttpRequest {

    /**
     * Static, so the most recently constructed LoginHttpRequest decides who receives every pending
     * login result.
     */
    private static WeakReference<LoginInterface> mInterface;

    /** constructor **********/
    public LoginHttpRequest(LoginInterface loginInterface) {
        mInterface = new WeakReference<>(loginInterface);
    }

    public void loginUser(String username, String password, String push_id, Context context) {
        LoginTask task = new LoginTask(username, password, push_id, context);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* Async Task Requests ***************************************************************************/

    public static class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<Context> mContext;
        /**
         * Holds the value passed as username; it is sent under the "username" key.
         */
        private String email;
        private String password;
        private String push_id;

        public LoginTask(String email, String password, String push_id, Context context){
            mContext = new WeakReference<>(context);
            this.email = email;
            this.password = password;
            this.push_id = push_id;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            JSONObject response = null;
            try {
                Context context = mContext.get();
                if(context != null) {
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("username", email);
                    parameters.put("password", password);
                    parameters.put("device_type", "android");
                    parameters.put("push_id", push_id);
                    response = new ApiLogin(context).postLoginRequest(parameters);
                }

            } catch (Exception ignored) {

            }
            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            // onCancelled here never sets this field to null, so checking the referent is enough.
            if(mInterface.get()!=null) {
                mInterface.get().onGetLoginResponse(response);
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
