/*
 * Searches media. getSearchResponseData starts a GetSearchTask on the thread-pool executor, which
 * sends the username and query with the user's token through ApiCalls in the background. On the
 * main thread, UtilHttpResponse.parseSearchResponse converts the reply into a pair of an integer
 * and a media list for the SearchInterface. Context and callback are weakly held, so a closed
 * screen skips the request or drops the result.
 */
package com.pelrozo.masters.HttpConnections;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrozo.masters.API.ApiCalls;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Utils.UtilHttpResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Search API calls associated with Search Activity
 *
 */
public class SearchHttpRequest {

    /* Async Task Requests ***************************************************************************/

    /**
     * Search request, used for API call to search medias
     */
    public static class GetSearchTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<Context> mContext;
        private UserObject user;
        private WeakReference<SearchInterface> mInterface;
        private String searchQuery;


        public GetSearchTask(UserObject user, String searchQuery, Context context, SearchInterface searchInterface) {
            mContext = new WeakReference<>(context);
            this.user = user;
            this.searchQuery = searchQuery;
            mInterface = new WeakReference<>(searchInterface);
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Stays null when the context is gone or the call throws; parseSearchResponse then
            // receives null.
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", user.getUsername());
                    props.put("search", searchQuery);
                    response = new ApiCalls(context).getSearchResponseData(props, user.getToken());
                }

            } catch (Exception ignored) {

            }

            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            try {

                // Parsing happens only while a callback still exists; an exception from parsing is
                // swallowed, and the screen then gets no result.
                if (mInterface.get() != null) {
                    mInterface.get().onPostExecuteSearchResponse(UtilHttpResponse.parseSearchResponse(response));
                }
            }
            catch (Exception ex) {

            }

        }

        @Override
        protected void onCancelled() {
            mInterface = null;
        }
    }

    /**
     * Needs no instance state. Each call starts a new independent task on the thread pool, so
     * results of quick successive queries can arrive in any order.
     */
    public void getSearchResponseData(UserObject user, String searchQuery, Context context,
                                      SearchInterface mInterface) {

        new GetSearchTask(user, searchQuery, context, mInterface).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
