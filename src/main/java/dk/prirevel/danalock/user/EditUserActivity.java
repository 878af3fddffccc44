/*
 * Shows the users linked to one lock, given by the MAC address and alias in the starting intent,
 * and lets the signed-in user invite, edit or remove them. onCreate builds a Retrofit service and
 * binds an adapter to mList; each onResume downloads the list again with the stored credentials,
 * and a reply with error number 0 replaces mList's contents and refreshes the adapter. Row buttons
 * either open ShareLockActivity with that user's access settings as extras, or confirm and unlink
 * the user through KeyManager and then reload the list.
 */
package dk.prirevel.danalock.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.interfaces.LockDeletedAndRefreshedNotification;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.LockLinkedUserResponse.LockLinkedUser;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.SwipableWithoutNextPrevBtnsActionBarActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class EditUserActivity extends SwipableWithoutNextPrevBtnsActionBarActivity{
	/**
	 * Intent extra keys: MAC_ADDRESS and ALIAS are read in onCreate, and all of them are set on
	 * intents that start ShareLockActivity.
	 */
	public static final String ALIAS 			= "alias_extraa";
	public static final String MAC_ADDRESS 		= "mac_address_extraa";
	public static final String EDIT_USER 		= "edit_user_extraa";
	public static final String REMOTE			= "persaonage_has_remote_access";
	public static final String START			= "start_extra";
	public static final String END  			= "end_extra";
	public static final String DAILY_START 		= "daily_start_extra";
	public static final String DAILY_END   		= "daily_end_extra";
	public static final String WEEKDAYS    		= "weekdays_extra";
	public static final String INVITE_GUEST_USER = "invite_guest";
	public static final String INVITE_OWNER_USER = "invite_owner";
	public static final String EDIT_USER_WATCHED = "edit_user_being_watched";
	public static final String EDIT_USER_TYPE	 = "edit_user_type";
	
	private static final boolean debug = true;
	private String mMacAddress;
	private String mAlias;
	ListView mUserListView;
	UserAdapter mAdapter;
	/**
	 * The adapter holds this same list object, so reloads clear and refill it in place; assigning
	 * a new list here would leave the adapter showing the old one.
	 */
	List<LockLinkedUser> mList;
	String thisUser;
	
	
	RestAdapter mRestAdapter;
	LinkedUsers mService;


	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user);
		
		mMacAddress = getIntent().getStringExtra(MAC_ADDRESS);
		mAlias = getIntent().getStringExtra(ALIAS);
		
		PCDebug.d("EDIT_USER, onCreate, mac: "+mMacAddress);
		
		((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.title_invite_or_edit_user));
		
		((TextView)findViewById(R.id.textViewSubTitle)).setText(getString(R.string.subtitle_invite_or_edit_user, mAlias));
		
		//Setup layout
		
		mUserListView = (ListView) findViewById(R.id.userListView);
		mList = new ArrayList<LockLinkedUser>();
		// Compared, ignoring case, with each owner row's username to hide the delete button on the
		// signed-in user's own row.
		thisUser = UserManager.getInstance().getUsername(this);
		//Setup the listview
		mAdapter = new UserAdapter(this, mList);
		mUserListView.setAdapter(mAdapter);
		
		//REST adapter
		mRestAdapter = new RestAdapterBuilder().getDefaultAdapter(
			JsonConverter.getConverter(JsonConverter.LockServerResult.class, new AdvertismentHandler(this)), this);
		// Must exist before onResume, since each resume immediately calls linkUsers on it.
		mService = mRestAdapter.create(LinkedUsers.class);
	}
	
	/**
	 * Starts the share activity, depending on the user type.
	 * @param v
	 */
	public void openInviteUser(View v){
		// Only these two button ids start an activity; any other view still plays the slide
		// transition below.
		if(v.getId() == R.id.createGuest){
			startActivity(new Intent(this, ShareLockActivity.class)
			.putExtra(MAC_ADDRESS, mMacAddress)
			.putExtra(ALIAS, mAlias)
			.putExtra(INVITE_GUEST_USER, true));
		}else if(v.getId() == R.id.createOwner){
			startActivity(new Intent(this, ShareLockActivity.class)
			.putExtra(MAC_ADDRESS, mMacAddress)
			.putExtra(ALIAS, mAlias)
			.putExtra(INVITE_OWNER_USER, true));
		}
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		PCDebug.d("EDIT_USER, On resume...");
		// Reloading on every resume makes edits done in ShareLockActivity show up when the user
		// comes back.
		updateLinkedUsersListView();
	}
	
	/**
	 * Downloads a list of all users linked to a lock 
	 */
	private void updateLinkedUsersListView(){
		String idu = UserManager.getInstance().getUsername(this);
		String idp = UserManager.getInstance().getPassword(this);
		String gcmId = GCMSetup.getGCMId(this);
		// Asynchronous form POST whose "cmd" field selects the server command; the callbacks run
		// on the main thread, so touching mList and the adapter there is allowed.
		mService.linkUsers("link.users", "Android-Ivory", idu, idp, gcmId, mMacAddress, new retrofit.Callback<JsonConverter.LockServerResult>() {
			@Override
			public void success(JsonConverter.LockServerResult model, Response arg1) {
				PCDebug.d("EditUser, serverSuccess model: "+model);
				PCDebug.d("EditUser, serverSuccess model.error: "+model.getResult().getErrorNo());
				PCDebug.d("EditUser, serverSuccess model.users: "+model.getLinkedUsers());
				// A non-zero error number, like the failure path, leaves the list as it was, which
				// is empty on the first load.
				if(model.getResult().getErrorNo().intValue() == 0){
					mList.clear();
					PCDebug.d("uSerAdaPter, mList.clear(), model.size: "+mList.size());
					mList.addAll(model.getLinkedUsers());
					
					PCDebug.d("EditUser, serverSuccess model.size: "+mList.size());
					mAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void failure(RetrofitError error) {
				//Fail
				PCDebug.d("failure, "+error.toString());
			}
		});
	}
	/**
	 * Holds the row's views; it is stored as the row's tag.
	 */
	private static class ViewHolder {
		ImageView userIcon;
		TextView callname;
		ImageButton editBtn;
		ImageButton deleteBtn;
	}
	/**
	 * The adapter setting up the listview containing the users
	 *
	 */
	private class UserAdapter extends BaseAdapter{
		private Context ctx;
		private List<LockLinkedUser> list;
		
		public UserAdapter(Context c, List<LockLinkedUser> l) {
			ctx = c;
			list = l;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so the same user can get a different id after a reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row, so the hidden delete button and listeners set below
			// start from layout defaults every time.
			View v = getLayoutInflater().inflate(R.layout.linked_lockuser_row_layout, parent, false);
			
			ViewHolder vh = new ViewHolder();
			
			vh.userIcon = (ImageView)v.findViewById(R.id.imageViewUserType);
			vh.callname = (TextView)v.findViewById(R.id.textViewCallName);
			vh.editBtn = (ImageButton)v.findViewById(R.id.imageButtonEditUser);
			vh.deleteBtn = (ImageButton)v.findViewById(R.id.imageButtonDeleteUser);
			v.setTag(vh);
			
			final LockLinkedUser user = list.get(position);
			vh.callname.setText(getCallName(user));
			
			// A role containing "A" marks an owner, who gets the owner icon and is edited as
			// PERMANENT_OWNER without time-window extras; any other role is a guest, edited with
			// start, end, daily times and weekdays.
			if(user.role.contains("A")){
				vh.userIcon.setImageDrawable(getResources().getDrawable(R.mipmap.lock_users_owners_list_icon));
				//Set edit listener
				vh.editBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(EditUserActivity.this, ShareLockActivity.class)
						.putExtra(MAC_ADDRESS, mMacAddress)
						.putExtra(ALIAS, mAlias)
						.putExtra(EDIT_USER, user.user)
						.putExtra(REMOTE, user.remote == 1 ? true : false)
						.putExtra(EDIT_USER_WATCHED, user.watched)
						// 40: owner user type
						.putExtra(EDIT_USER_TYPE, ShareLockActivity.PERMANENT_OWNER));
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
					}
				});
				// Only an owner row whose username matches the signed-in user, e.g. "Alice"
				// against "alice", loses its delete button; guest rows always keep it.
				if(!thisUser.equalsIgnoreCase(user.user)){
					PCDebug.d("!EQUAL"+"-thisUser:"+thisUser+",-user:"+user.user + "|##"+", remote: "+user.remote);
				}else{
					PCDebug.d("EQUAL"+"-thisUser: "+thisUser+",-user:"+user.user + "|##"+", remote: "+user.remote);
					vh.deleteBtn.setVisibility(View.GONE);
				}
				PCDebug.d("UserAdapter, user '"+user.user+"' is A, "+user.role+", remote: "+user.remote);
			}else{
				PCDebug.d("UserAdapter, user '"+user.user+"' is NOT A, "+user.role+", remote: "+user.remote);
				vh.userIcon.setImageDrawable(getUserIcon(user));
				
				vh.editBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(EditUserActivity.this, ShareLockActivity.class)
						.putExtra(MAC_ADDRESS, mMacAddress)
						.putExtra(ALIAS, mAlias)
						.putExtra(EDIT_USER, user.user)
						.putExtra(EDIT_USER_WATCHED, user.watched)
						.putExtra(REMOTE, user.remote == 1 ? true : false)
						// 41: guest user type
						.putExtra(EDIT_USER_TYPE, ShareLockActivity.ANY_TYPE_GUEST)
						.putExtra(START, user.start)
						.putExtra(END, user.end)
						.putExtra(DAILY_START, user.dailystart)
						.putExtra(DAILY_END, user.dailyend)
						.putExtra(WEEKDAYS, user.weekdays));
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out_half);
					}
				});
			}
			
			// Confirming unlinks this user from the lock and then reloads the list; cancelling
			// just closes the dialog.
			vh.deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(EditUserActivity.this)
					.setTitle(getString(R.string.remove_user))
					.setMessage(getString(R.string.are_you_sure_you_want_to_remove, user.user, mAlias))
					.setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the success callback reloads the list, so after a failed unlink
							// the rows stay as they were.
							KeyManager.getInstance().unlinkUserAndLocks(EditUserActivity.this, mMacAddress, user.user, new LockDeletedAndRefreshedNotification() {
								@Override
								public void success() {
									//Refresh the user list
									updateLinkedUsersListView();
								}
							});
						}
					})
					.setNegativeButton(R.string.dialog_cancel, null).show();
				}
			});
						
			return v;
		}
		
		/**
		 * Returns the icon set as the icon ImageDrawable
		 * @param user
		 * @return
		 */
		private Drawable getUserIcon(LockLinkedUser user){
			// Any weekday or daily time other than "" makes the guest recurrent, including null,
			// since "".equals(null) is false. With all three empty, start 0 plus the 100-year end
			// means permanent, and anything else is temporary, e.g. start 0 with end 1871816745.
			if("".equals(user.weekdays) && "".equals(user.dailystart) && "".equals(user.dailyend)){
				//Check if permanent or temporary (end of 3.1536E9 s, i.e. 100 years)
				if(user.start == 0 && user.end == 3.1536E9f){
					//Permanent	
					return getResources().getDrawable(R.mipmap.create_guest_page1_permanent_icon);
				}else{
					//Temporary
					return getResources().getDrawable(R.mipmap.create_guest_page1_temporary_icon);
				}
			}else{
				//If either is set == recurrent
				return getResources().getDrawable(R.mipmap.create_guest_page1_recurrent_icon);
			}
		}
	}
	
	private String getCallName(LockLinkedUser user){
		// The username is shown unless both names are non-empty, e.g. firstname "Ann" with
		// lastname "" shows the username.
		return user.firstname.isEmpty() || user.lastname.isEmpty() ? user.user : user.firstname + " " + user.lastname;
	}
	
	/**
	 * Retrofit interface for handling the communication with the backend
	 *
	 */
	public static interface LinkedUsers{
		/**
		 * Form-encoded POST to /index.php under the adapter's endpoint; because the method returns
		 * void and takes a Callback, Retrofit runs it asynchronously.
		 */
		@FormUrlEncoded
		@POST("/index.php")
		void linkUsers(@Field("cmd") String cmd, @Field("User-Agent") String userAgent,
				@Field("idu") String username,
				@Field("idp") String password,
				@Field("and_pn_reg") String gcmRegistrationId,
				@Field("lock") String macAddress,
				retrofit.Callback<JsonConverter.LockServerResult> callback);
	}
}
