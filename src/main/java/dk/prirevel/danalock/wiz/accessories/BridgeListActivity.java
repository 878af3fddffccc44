/*
 * Lists the user's registered bridges from the server and lets them delete one or move on to
 * adding a new one. Each onResume posts bridge.list through the Retrofit BridgeService, and the
 * callback refills the shared bridges list and notifies the adapter; if the first response has no
 * bridges, it opens the add flow straight away. Tapping a row stores it in mCurrentChosenItem and
 * asks for confirmation, and confirming posts bridge.delete for that row's MAC and reloads the
 * list on success. Each request sends the stored username, password and GCM id as form fields.
 */
package dk.prirevel.danalock.wiz.accessories;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.OnSwipeTouchListener;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.accessories.models.BridgeResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class BridgeListActivity extends Activity {

    /**
     * Optional MAC from the extra_mac_address extra, forwarded to the add flow only when present.
     */
    String mMacAddress;
    ListView listViewBridges;

    /**
     * Backing list for the adapter; each list response clears and refills it, so row order follows
     * the server's order.
     */
    List<Bridge> bridges;

    private BaseAdapter adapter;
    /**
     * Row picked by the most recent tap; onClickBridgeDelete and its confirm handler read it.
     */
    private Bridge mCurrentChosenItem;

    /**
     * Counts the list responses received while this activity lives; only the first one can open
     * the add flow by itself, so returning to an empty list keeps the user here.
     */
    int numOfTimesGottenBridgeList = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_list);

        Bundle b = getIntent().getExtras();
        if (b != null)
            mMacAddress = b.getString("extra_mac_address");

        View rootView = findViewById(android.R.id.content);
        rootView.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeRight() {
                onBackPressed();
            }

            @Override
            public void onSwipeLeft() {

            }
        });

        listViewBridges = (ListView) findViewById(R.id.listViewBridges);
        bridges = new ArrayList<Bridge>();

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return bridges.size();
            }

            @Override
            public Object getItem(int i) {
                // Copies the list into a new array on every call to reach index i, and returns the
                // two-line display text rather than the Bridge.
                return bridges.toArray(new Bridge[bridges.size()])[i].asListItemText();
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Builds a fresh TextView for each row without reusing the passed view; the end
                // drawable is the delete icon, which matches tap-to-delete.
                TextView v = new TextView(BridgeListActivity.this);
                v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lock_users_delete_icon, 0);
                v.setText((String) getItem(i));
                return v;
            }
        };
        listViewBridges.setAdapter(adapter);
        listViewBridges.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes bridges directly, since this list view has no header rows.
                mCurrentChosenItem = bridges.get(i);
                PCDebug.d("chose item: " + mCurrentChosenItem.asListItemText());

                onClickBridgeDelete();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from the add flow, so newly paired bridges
        // appear.
        refreshBridgeListFromServer();
    }

    public void onClickBridgeDiscover(View view) {
        PCDebug.d("hello click Bridge discover");


        Intent intent = new Intent(this, BridgeAddDistanceActivity.class);
        if (mMacAddress != null)
            intent.putExtra("extra_mac_address", mMacAddress);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
    }

    public void onClickBridgeDelete() {
        // The name is captured now for the dialog texts, but the MAC is read from
        // mCurrentChosenItem only when Remove is pressed.
        final String name = mCurrentChosenItem.name;
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(getString(R.string.delete_bridge_dialog, name))
                .setPositiveButton(R.string.dialog_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PCDebug.d("hello click Delete Bridge");

                        // Each request builds its own adapter with a converter for the result type
                        // it expects.
                        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                                JsonConverter.getConverter(JsonConverter.SimpleServerResult.class,
                                        new AdvertismentHandler(BridgeListActivity.this)), BridgeListActivity.this);

                        String idu = UserManager.getInstance().getUsername(BridgeListActivity.this);
                        String idp = UserManager.getInstance().getPassword(BridgeListActivity.this);
                        String gcmId = GCMSetup.getGCMId(BridgeListActivity.this);

                        BridgeService service = restAdapter.create(BridgeService.class);
                        String mac = mCurrentChosenItem.mac;
                        // Arguments fill, in order, the cmd, User-Agent, idu, idp, and_pn_reg and
                        // mac fields of BridgeService.delete.
                        service.delete("bridge.delete", "Android-Ivory", idu, idp, gcmId, mac,
                                new Callback<JsonConverter.SimpleServerResult>() {
                                    @Override
                                    public void success(JsonConverter.SimpleServerResult result, Response response) {
                                        // The list is fetched again from the server instead of the
                                        // row being dropped locally, so the screen matches the
                                        // server's state.
                                        refreshBridgeListFromServer();
                                        new AlertDialog.Builder(BridgeListActivity.this).setMessage(name + " unregistered as bridge")
                                                .setPositiveButton(R.string.dialog_okay, null).show();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // A failure only writes a log line; the list and the
                                        // screen stay as they were.
                                        PCDebug.e("error in delete bridge");

                                    }
                                });
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).show();

    }

    private void refreshBridgeListFromServer() {
        PCDebug.d("Refresh list on resume and after delete");

        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                JsonConverter.getConverter(JsonConverter.BridgeListServerResult.class, new AdvertismentHandler(this)), this);

        String idu = UserManager.getInstance().getUsername(this);
        String idp = UserManager.getInstance().getPassword(this);
        String gcmId = GCMSetup.getGCMId(this);

        BridgeService service = restAdapter.create(BridgeService.class);

        service.list("bridge.list", "Android-Ivory", idu, idp, gcmId,
                new Callback<JsonConverter.BridgeListServerResult>() {
                    @Override
                    public void success(JsonConverter.BridgeListServerResult result, Response response) {
                        List<BridgeResponse.BridgeII> serverBridges = result.getResponse().getBridges();

                        // Clearing before adding means repeated refreshes replace the rows instead
                        // of duplicating them.
                        bridges.clear();
                        for (BridgeResponse.BridgeII b : serverBridges) {
                            PCDebug.d("bridge: " + b.getAlias() + ", " + b.getMac());
                            bridges.add(new Bridge(b));
                        }


                        adapter.notifyDataSetChanged();

                        /*
                         * If no bridges yet and only first time in this activity,
                         * open next activity directly
                         */
                        if (numOfTimesGottenBridgeList == 0 && bridges.size() == 0) {
                            // Example: a first response with zero bridges has the count at 0 and
                            // opens the add flow; later empty responses find the count at 1 or
                            // more and stay here.
                            onClickBridgeDiscover(null);
                        }

                        // Incremented after every successful response, whether or not it held
                        // bridges.
                        numOfTimesGottenBridgeList++;

                        PCDebug.d("numOfTimesGottenBridgeList: " + numOfTimesGottenBridgeList);


                    }

                    @Override
                    public void failure(RetrofitError error) {
                        PCDebug.e("error in listing bridges");

                    }
                });

    }

    /**
     * Local copy of a server bridge that keeps only its MAC and alias for display.
     */
    class Bridge {
        private String mac;
        private String name;

        public Bridge(BridgeResponse.BridgeII b) {

            mac = b.getMac();
            name = b.getAlias();
        }

        public String asListItemText() {
            return name + "\n" + mac;
        }

    }

    /**
     * Retrofit interface: each call POSTs form fields to /index.php, where cmd selects the
     * operation, and reports back asynchronously through its Callback.
     */
    public interface BridgeService {
        /**
         * add sends alias and fingerprint in addition to the common fields and MAC.
         */
        @FormUrlEncoded
        @POST("/index.php")
        void add(@Field("cmd") String cmd,
                 @Field("User-Agent") String userAgent,
                 @Field("idu") String idu,
                 @Field("idp") String idp,
                 @Field("and_pn_reg") String andPnReg,
                 @Field("mac") String mac,
                 @Field("alias") String alias,
                 @Field("fingerprint") String fingerprint,
                 Callback<JsonConverter.SimpleServerResult> success);

        @FormUrlEncoded
        @POST("/index.php")
        void delete(@Field("cmd") String cmd,
                    @Field("User-Agent") String userAgent,
                    @Field("idu") String idu,
                    @Field("idp") String idp,
                    @Field("and_pn_reg") String andPnReg,
                    @Field("mac") String mac,
                    Callback<JsonConverter.SimpleServerResult> success);

        /**
         * list sends only the common fields and expects a BridgeListServerResult.
         */
        @FormUrlEncoded
        @POST("/index.php")
        void list(@Field("cmd") String cmd,
                  @Field("User-Agent") String userAgent,
                  @Field("idu") String idu,
                  @Field("idp") String idp,
                  @Field("and_pn_reg") String andPnReg,
                  Callback<JsonConverter.BridgeListServerResult> success);
    }

}
