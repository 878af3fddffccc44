package dk.prirevel.danalock.user;

import dk.prirevel.danalock.keys.JsonConverter;

/**
 * Outer response class corresponding to entries like:
 * lock: "01:02:03:04:05:06:07:08",
ascii: "1401310621",
dailyend: "20:00:00",
dailystart: "08:00:00",
end: "1871816745",
firstname: "...",
language: "en",
lastname: "...",
mail: "...",
mobile: "...",
mobilelife: "1440",
readonly: "0",
remote: "1",
role: "U",
start: "1401310500",
user: "...",
visible: "1",
vstart: "1401310615",
watched: "0",
weekdays: "1,2,3,4,5"
 *
 */
public class LockLinkedUserResponse extends JsonConverter.EKeyResponse{
	
	/**
	 * One linked user as sent by the server. The field names mirror the JSON keys in the sample
	 * above. EditUserActivity relies on several values here: role containing "A" means owner.
	 * remote equal to 1 becomes true. start 0 with end 3.1536E9 means permanent access. Empty
	 * weekdays, dailystart and dailyend mean no recurring schedule. watched starts at -1 so an
	 * absent value differs from 0 or 1.
	 */
	public static class LockLinkedUser{
		/**
		 * The time when the lock was added to the system
		 */
		public long created;
		/**
		 * The mailaddress of the user
		 */
		public String mail;
		/**
		 * The phone number of the user
		 */
		public String phone;
		/**
		 * The lock identifying string (Mac address)
		 */
		public String address;
		/**
		 * Timestamp for when the user can start unlocking/locking the lock
		 */
		public long start;
		/**
		 * Timestamp for when the user can no longer unlock/lock the lock
		 */
		public long end;
		/**
		 * Daily start time for when the user can start unlocking from 
		 * Format: HH:MM:SS where 'SS' can be omitted
		 */
		public String dailystart;
		/**
		 * Daily end time for when the user can no longer unlock from 
		 * Format: HH:MM:SS where 'SS' can be ommitted
		 */
		public String dailyend;
		/**
		 * String with the weekdays the user has access; comma separated
		 * 1 = monday
		 * ...
		 * 7 = sunday
		 */
		public String weekdays;
		/**
		 * Timestamp value "vstart" of the user entry
		 */
		public int vstart;
		/**
		 * User firstname
		 */
		public String firstname;
		/**
		 * User lastname
		 */
		public String lastname;
		
		/**
		 * Value "mobilelife" of the user entry
		 */
		public int mobilelife;
		/**
		 * Language of the user
		 */
		public String language;
		/**
		 * [MobileApp]: 1 --> user is remote user 
		 * 0 --> user is local user.
		 */
		public int remote;
		
		/**
		 * 0 or 1 - if the user has a readonly key.
		 * [MobileApp]: Can be ignored (not used)
		 */
		public int readonly;
		
		/**
		 * U or A --> 'A' means that this user is the owner so it cant be deleted.
		 */
		public String role;
		
		/**
		 * The username of the user
		 */
		public String user;
		
		/**
		 * 0 or 1 - if the key is visible
		 * [MobileApp]: Can be ignored (not used)
		 */
		public String visible;
		
		/**
		 * 0 or 1 - if the activity of the user is being watched.
		 */
		public int watched = -1;
		
	}
}
