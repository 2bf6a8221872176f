/*
 * Shows a list of mobility news fetched from a web service, headed by a message built from a
 * format string and a hashtag, with a toolbar that hides on scroll and offers report and refresh
 * actions. onCreate reads the service address, posting URLs, account and hashtag from the fragment
 * arguments, and the app id from resources. Each NewsAsyncTask checks the network, shows a waiting
 * dialog, runs getAllData in the background and then rebuilds the adapter. The dialog field is
 * shared by every fetch and is closed on completion, on cancellation or when the view is
 * destroyed. sendNews opens a post prefilled with the account and hashtag.
 */
package com.ixrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import base.activity.BaseIxrivikHome;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.objects.HeaderNews;
import com.ixrivik.objects.NewsView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DividerItemDecoration;
import util.HidingScrollListener;
import util.UtilsMovilixa;
import util.UtilsXa;

public class NewsFragment extends Fragment {

    /**
     * App id from the appID integer resource, sent as a query parameter with each fetch.
     */
    private int _appId;
    private String _newsMessage;
    private String _webPageNews;
    private String _twitterUrl;
    private String _twitterUrlWeb;
    private String _twitterAccount;
    private String _hashTag;
    /**
     * Holds the bNetwork flag, which the task's onPreExecute sets and getAllData reads and clears.
     */
    private UtilsXa _ut;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;
    private List<Object> items;
    /**
     * Header text for the first row, computed once in onCreate.
     */
    private String strMsgTop;

    private Toolbar toolbar;
    private LinearLayout mToolbarContainer;
    private int mToolbarHeight;
    /** The waiting dialog of the running news fetch. */
    private ProgressDialog dialog;

    /**
     * The arguments are empty here; before the fragment is created, callers must add MESSAGE_NEWS
     * and the other keys that onCreate reads.
     */
    public static NewsFragment newInstance() {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        _newsMessage = args.getString("MESSAGE_NEWS");
        _webPageNews = args.getString("WEB_PAGE_NEWS");
        _twitterUrl = args.getString("TWITTER_URL");
        _twitterUrlWeb = args.getString("TWITTER_URL_WEB");
        _twitterAccount = args.getString("TWITTER_ACCOUNT");
        _hashTag = args.getString("HASH_TAG");
        _ut = new UtilsXa(getActivity());

        // _newsMessage is a format string and the hashtag fills its placeholder, so "Report with
        // %s" and "#x" give "Report with #x".
        strMsgTop = String.format(_newsMessage, _hashTag);

        // The integer resource is looked up by name in the host package, so each app supplies its
        // own appID.
        int appIdResource = getResources().getIdentifier("appID", "integer", getActivity().getPackageName());
        _appId = getResources().getInteger(appIdResource);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_news, container, false);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        //UI
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Calculate ActionBar height
        int paddingTop = UtilsMovilixa.getToolbarHeight(getActivity());
        // Set padding view for tool bar
        recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTop,
                recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

        // The same height as the top padding; onHide moves the container up by exactly this
        // amount.
        mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());
        mToolbarContainer = (LinearLayout) v.findViewById(R.id.toolbarContainer);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);

        // Each new view starts its own fetch, and the dialog field then points at that fetch's
        // dialog.
        new NewsAsyncTask().execute();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The analytics screen name and the ad container are handled only when the host is a
        // BaseIxrivikHome.
        if (getActivity() instanceof BaseIxrivikHome) {
            ((BaseIxrivikHome) getActivity()).sendScreenView("News");
            ((BaseIxrivikHome) getActivity()).loadAd((LinearLayout) getView().findViewById(R.id.lytFrgMain));
        }
    }

    @Override
    public void onDestroyView() {
        // A fetch still running when the screen goes away leaves its dialog up; it is closed here
        // while its window is still there. The next view starts a fetch of its own.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        if (getActivity() instanceof BaseIxrivikHome)
            ((BaseIxrivikHome) getActivity()).configureToolbar(toolbar);

        // Set on every resume; the setter replaces any listener from an earlier resume.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_reportar) {
                    sendNews();
                } else if (id == R.id.action_refresh) {
                    // A refresh starts another task and another dialog, and the dialog field then
                    // refers to the newest one.
                    new NewsAsyncTask().execute();
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        super.onResume();
    }

    /**
     * Runs on the background thread. Returns null when the network was down at the start, an empty
     * list when the request fails or returns nothing, and the rows read so far when a later JSON
     * entry cannot be parsed.
     */
    protected ArrayList<HashMap<String, String>> getAllData() {
        ArrayList<HashMap<String, String>> mylist = null;
        if (_ut.bNetwork) {
            try {
                String sWsData = "";

                // Query string appended to the service address: a fixed parameter, version 1 and
                // the app id.
                sWsData += "?sParam="
                        + "ochrndwfd";
                sWsData += "&sVer=1";
                sWsData += "&appId=" + this._appId;

                mylist = new ArrayList<HashMap<String, String>>();
                JSONArray json = UtilsXa.getJSONfromURL(_webPageNews + sWsData);
                if (json != null) {
                    JSONObject jo;
                    try {
                        for (int i = 0; i < json.length(); i++) {
                            jo = json.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // The user name gets an '@' prefix, so "abc" is shown as "@abc".
                            map.put("user", "@" + jo.getString("user"));
                            map.put("status", jo.getString("status"));
                            map.put("date", jo.getString("date"));
                            mylist.add(map);
                        }
                    } catch (JSONException e) {
                        // Every failure path clears _ut.bNetwork, which the next fetch's
                        // onPreExecute sets again from the network's state.
                        this._ut.bNetwork = false;
                    }
                } else {
                    this._ut.bNetwork = false;
                }
            } catch (Exception e) {
                this._ut.bNetwork = false;
            }
        } else {
            this._ut.bNetwork = false;
        }

        return mylist;
    }

    /**
     * Opens the posting URL with the account and the hashtag, each followed by a space and
     * URL-encoded into the text.
     */
    public void sendNews() {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(this._twitterUrl
                    + Uri.encode(this._twitterAccount + " "
                    + this._hashTag + " ")));
            // startActivity throws when no installed app handles the app URL, and the catch then
            // retries with the web URL.
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(this._twitterUrlWeb
                    + Uri.encode(this._twitterAccount + " "
                    + this._hashTag + " ")));
            startActivity(intent);
        }
    }

    /**
     * The callbacks run in order: onPreExecute on the main thread, getAllData in the background,
     * then onPostExecute or onCancelled on the main thread.
     */
    public class NewsAsyncTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The network is looked at again for every fetch, so a failed one does not stop the
            // next refresh.
            _ut.bNetwork = UtilsXa.isNetworkAvailable(getActivity());
            // An indeterminate dialog kept in the shared field, so the other callbacks and
            // onDestroyView can close it.
            dialog = ProgressDialog.show(getActivity(), "",
                    "Obteniendo noticias de movilidad.\nUn momento por favor.", true);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            return getAllData();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> map) {
            super.onPostExecute(map);

            // The fragment may have been detached during the fetch; without an activity the
            // adapter and views cannot be built.
            if (isAdded() && getActivity() != null) {

                if (dialog != null) {
                    dialog.dismiss();
                }
                items = new ArrayList<Object>();

                // The header is always the first row, so a failed fetch still shows one item.
                items.add(new HeaderNews(strMsgTop));

                if (map != null) {
                    for (HashMap<String, String> m : map) {
                        String user = m.get("user");
                        String status = m.get("status");
                        String date = m.get("date");

                        items.add(new NewsView(user, status, date));
                    }
                }

                // A fresh adapter on each fetch replaces the previous list entirely.
                adapter = new RecyclerAdapter(getActivity(), items);

                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);

                    // A refresh replaces the listener of the previous fetch.
                    recyclerView.clearOnScrollListeners();
                    recyclerView.addOnScrollListener(new HidingScrollListener(getActivity()) {
                        @Override
                        public void onMoved(int distance) {
                            // Moves the toolbar container up by distance pixels, so it follows the
                            // list as it scrolls.
                            mToolbarContainer.setTranslationY(-distance);
                        }

                        @Override
                        public void onShow() {
                            // Animates the toolbar back to fully shown, slowing as it arrives.
                            mToolbarContainer.animate().translationY(0)
                                    .setInterpolator(new DecelerateInterpolator(2)).start();
                        }

                        @Override
                        public void onHide() {
                            // Slides the toolbar up by its full height, out of sight.
                            mToolbarContainer.animate().translationY(-mToolbarHeight)
                                    .setInterpolator(new AccelerateInterpolator(2)).start();
                        }
                    });

                }
            }
        }

        @Override
        protected void onCancelled() {

            // A cancelled fetch never reaches onPostExecute, so its dialog is closed here.
            if (dialog != null) {
                dialog.dismiss();
            }

            super.onCancelled();
        }
    }

}
