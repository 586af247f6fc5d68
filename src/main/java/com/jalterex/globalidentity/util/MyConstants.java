/*
 * Shared constants: string keys, integer type ids for social networks, contact numbers, emails and
 * notifications, request codes, and JSON node names. ErrorOccurred and ErrorMessage are spelled
 * the same as the fields in every Model response class.
 */
package com.jalterex.globalidentity.util;

public class MyConstants {

	// Google project id
	public static final String GOOGLE_PROJ_ID = "YOUR_GOOGLE_PROJECT_ID";

	// REST server; the stand-in in stubs/ listens here
	public static final String ServerUrl = "http://127.0.0.1:8089";

	/**
	 * NotificationMessage and Message hold the same string, so used as keys in one map or Bundle
	 * they address the same entry.
	 */
	public static final String NotificationTitle = "Title", NotificationType = "Type", NotificationMessage = "Message",
			Message = "Message", ReceiveMessage = "ReceiveMessage", MessagId = "MsgId", NotificationFromUser = "FromUser",
			SendMessage = "SendMessage", UserId = "UserId", HasUserInfo = "HasUserInfo", IsFromNotification = "IsFromNotification";

	public static final int NotificationAddToFavorite = 1;

	// Social types
	public static final int SocialTypeTwitter = 1;
	/**
	 * Social type ids run from 1 to 18 with no gaps, and each has a display name of matching
	 * identifier in the string list below. Adding a type means extending both places.
	 */
	public static final int SocialTypeFacebook = 2;
	public static final int SocialTypeLinkedIn = 3;
	public static final int SocialTypeGooglePlus = 4;
	public static final int SocialTypeInstagram = 5;
	public static final int SocialTypePinInterest = 6;
	public static final int SocialTypeTumblr = 7;
	public static final int SocialTypeVK = 8;
	public static final int SocialTypeYoutube = 9;
	public static final int SocialTypeFlickr = 10;
	public static final int SocialTypeVine = 11;
	public static final int SocialTypeMeetup = 12;
	public static final int SocialTypeTagged = 13;
	public static final int SocialTypeAskfm = 14;
	public static final int SocialTypeMeetMe = 15;
	public static final int SocialTypeClassmates = 16;
	public static final int SocialTypeSnapchat = 17;
	public static final int SocialTypePath = 18;
	
	public static final String Twitter = "Twitter", Facebook = "Facebook", LinkedIn = "Linked In", GooglePlus = "Google Plus",
			Instagram = "Instagram", PinInterest = "Pin Interest", Tumblr = "Tumblr", VK = "VK", Youtube = "Youtube",
			Flickr = "Flickr", Vine = "Vine", Meetup = "Meetup", Tagged = "Tagged", Askfm = "Ask.fm", MeetMe = "Meet Me",
			Classmates = "Classmates", Snapchat = "Snapchat", Path = "Path";

	/**
	 * Contact ids 1 to 4, email ids 1 to 3 and the social ids overlap in value, so an id only
	 * means something together with its kind.
	 */
	public static final int ContactTypeMobile = 1;
	public static final int ContactTypeWork = 2;
	public static final int ContactTypeHome = 3;
	public static final int ContactTypeOther = 4;

	public static final int EmailTypePersonal = 1;
	public static final int EmailTypeWork = 2;
	public static final int EmailTypeOther = 3;

	/**
	 * The three codes are distinct, which they must stay if they are compared against the same
	 * request code.
	 */
	public static final int SELECT_FILE = 112;
	public static final int REQUEST_CAMERA = 111;
	public static final int CHANGE_LOCATION = 998;

	public static final String LocationCleared = "LocationCleared";
	// JSON Response node names
	public static final String ErrorOccurred = "ErrorOccurred";
	/**
	 * Together with ErrorOccurred above, this matches the response field names in Model, so
	 * reading JSON by these keys lines up with those classes.
	 */
	public static final String ErrorMessage = "ErrorMessage";

	public static final String FromUserName = "FromUserName";
	public static final String FromUserId = "FromUserId";
	public static final String ToUserId = "ToUserId";
	public static final String CountryCode = "CountryCode";
	public static final String Latitude = "Latitude";
	public static final String Longitude = "Longitude";
	public static final String MarkMessagesRead = "MarkMessagesRead";

	public static final String FromUserImageUrl = "FromUserImageUrl";

	/**
	 * One fixed value; LoginRequest3, LogoutRequest, RegisterDeviceRequest and
	 * UpdateDeviceTokenRequest each declare an int field of this same name.
	 */
	public static final int DeviceTypeId = 2;

	public static final int AdminNotificationType = 1;
	public static final int ChatNotificationType = 2;
	/**
	 * Holds 2, the same value as ChatNotificationType and not AdminNotificationType's 1, so the
	 * two admin constants are not interchangeable.
	 */
	public static final int AdminNotification = 2;
	public static final int AddToFavoriteNotificationType = 3;
	public static final int ApproveFavoriteNotificationType = 4;

	public static final String Notification = "Notification";
	
}
