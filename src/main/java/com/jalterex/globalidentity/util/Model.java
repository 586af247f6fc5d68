/*
 * Plain data classes with public fields and almost no logic. They fall into request bodies,
 * response bodies and the records nested inside them. Each response class carries ErrorOccurred
 * and ErrorMessage beside its payload. Some responses embed records: UserProfileResponse3 and
 * LoginResponse3 hold a UserInfo3, and list responses hold User, Message, Notification or
 * UserMessageCount lists. Field names act as JSON keys when Gson maps these classes, as
 * AppPreferences does for UserInfo3.
 */
package com.jalterex.globalidentity.util;

import java.io.Serializable;
import java.util.List;

public class Model {

	public static class MessageHistoryRequest {
		public int FromUserId;
		public int PageNo;
		public int PageSize;
	}

	/**
	 * Implements Serializable with a fixed serialVersionUID of 1, so Java's UID check keeps
	 * passing after fields change, though older serialised data may no longer match the fields.
	 */
	public static class UserMessageCount implements Serializable {
		private static final long serialVersionUID = 1L;

		public int NoOfMessages;
		public int UserId;
		public String Code;
		public String FullName;
		public String ProfileImageUrl;
		public boolean IsUserVerified;
	}

	public static class UsersListOfMessagesResponse {
		public String ErrorMessage;
		public boolean ErrorOccurred;
		public List<UserMessageCount> Messages;
	}

	public static class MessagesResponse {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public List<Message> Messages;

	}

	public static class Message {
		public int FromUserId;
		public String Message;
		public String CreatedDate;
		public long MessageId;
		public int ToUserId;
		public boolean IsLocal;

		/**
		 * Copies all six fields one by one; a field added to Message must also be copied here, or
		 * copies silently drop it.
		 */
		public Message(Message msg) {
			this.FromUserId = msg.FromUserId;
			this.Message = msg.Message;
			this.CreatedDate = msg.CreatedDate;
			this.MessageId = msg.MessageId;
			this.ToUserId = msg.ToUserId;
			this.IsLocal = msg.IsLocal;
		}

		/**
		 * Declaring the copy constructor removes Java's implicit no-argument constructor, so this
		 * one keeps new Message() available.
		 */
		public Message() {

		}
	}

	public static class GetMyNotificationsResponse {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public List<Notification> Notifications;
	}

	public static class GeneralResponse {
		public boolean ErrorOccurred;
		public String ErrorMessage;
	}

	public static class GetMySettingsResponse3  {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public boolean IsPublicProfile;
		public boolean ShowSocialNetworks;
		public boolean ShowContactNumbers;
		public boolean ShowLocation;
		public boolean ShowEmails;
		public boolean CanAnyUserSendMessage;
	}

	public static class IsMessageReadResponse {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public boolean IsMessageRead;
	}

	public static class IsUserBlockedResponse {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public boolean IsUserBlocked;
	}

	public static class GetMyFavoritesResponse {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public List<User> Users;
	}

	public static class SearchUsersResponse {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public List<User> Users;
	}

	public static class User {
		public int UserId;
		public String CountryCode;
		public String FullName;
		public String Code;
		public String ProfileImageUrl;
		public boolean IsUserVerified;
	}

	public static class UserProfileResponse3 {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public UserInfo3 UserInfo3;
	}

	/**
	 * AppPreferences stores this whole object as JSON. If a field is renamed, data stored earlier
	 * reads back with that field at its default of 0, false or null.
	 */
	public static class UserInfo3  {
		public int UserId;
		public String CountryCode;
		public String FullName;
		public String Code;
		public String PictureExtension;
		public String ProfileImage;
		public String ProfileImageUrl;

		public boolean IsFavorite;
		/**
		 * These lists have no initialiser, so they stay null when the JSON omits them; callers
		 * must handle null as well as empty.
		 */
		public List<SocialNetwork> SocialNetworks;
		public List<ContactNumber> ContactNumbers;
		public List<Email> Emails;
		public String Description;

		public boolean IsUserVerified;

		public String Website1;
		public String Website2;

		public boolean IsPublicAccount;
		public int NoOfUsersFavorited;

		public boolean HasNewNotifications;

		public String City;
		public String POBox;
		public String ZipCode;

		public boolean UserBlockedYou;
		public boolean YouBlockedUser;
		public boolean CanSendMessage;
		public boolean IsEmailVerified;
		public boolean ShowLocation;
		public String Latitude;
		public String Longitude;
	}

	public static class SocialNetwork {
		public int SocialNetworkTypeId;
		public String Value;

	}

	public static class ContactNumber {
		public String Number;
		public int ContactNumberTypeId;
	}

	public static class Email {
		public String EmailId;
		public int EmailTypeId;
	}

	public static class LoginResponse3 {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public String AuthToken;
		public UserInfo3 UserInfo3;
	}

	public static class SaveFeedbackRequest {
		public String Title;
		public String FeedbackText;
	}

	/**
	 * DBHelper also uses this class for its userdetails table. When no row matches, getUserDetails
	 * returns an instance with UserId 0 and null name and image URL.
	 */
	public static class GetUserNameImageResponse {
		public boolean ErrorOccurred;
		public String ErrorMessage;
		public String FullName;
		public String ProfileImageUrl;
		public int UserId;
	}

	public static class LogoutRequest {
		public String DeviceToken;
		public int DeviceTypeId;
	}

	public static class SaveMySettingsRequest3 {
		public boolean ShowLocation;
		public boolean IsPublicAccount;
		public boolean ShowSocialNetworks;
		public boolean ShowContactNumbers;
		public boolean ShowEmails;
		public boolean CanAnyUserSendMessage;
	}

	public static class ForgotPasswordRequest {
		public String Username;
	}

	public static class ChangePasswordRequest {
		public String OldPassword;
		public String NewPassword;
	}

	public static class LoginRequest3 {
		public String Username;
		public String Password;
		public String DeviceToken;
		public int DeviceTypeId;
		public boolean AuthenticateOnly;
	}

	public static class RegisterDeviceRequest {
		public int UserId;
		public String DeviceToken;
		public int DeviceTypeId;
	}

	public static class SendMessageRequest {
		public int ToUserId;
		public String Message;
	}

	public static class UpdateDeviceTokenRequest {
		public int UserId;
		public String OldDeviceToken;
		public String NewDeviceToken;
		public int DeviceTypeId;
	}

	/**
	 * DBHelper.getAllCountries fills these two fields from the Code and Name columns of the
	 * Country table, sorted by name.
	 */
	public static class Country {
		public String CountryCode;
		public String CountryName;
	}

	/**
	 * Uses the same fixed serialVersionUID rule as UserMessageCount.
	 */
	public static class Notification implements Serializable {
		private static final long serialVersionUID = 1L;

		public int Id;
		public int NotificationTypeId;
		public String NotificationText;
		public int NotificationStatusId;
		public int FromUserId;
		public String FromUserName;
		public String FromUserProfileImageUrl;
		public String CountryCode;
		public String FromUserCode;
		public boolean IsRead;
		public boolean IsUserVerified;
		public boolean IsAdminMessageForMe;

	}

	public static class SignUpRequest2 {
		public String FullName;
		public String EmailId;
		public String Password;
		public String CountryCode;
		public String City;
	}

	/**
	 * DBHelper looks these up via toString() as keys in the settings table, for example userName
	 * in IsUserLoggedIn. updateVersion4 inserts the literal 'userId', which matches userId.
	 * Renaming a constant therefore changes which stored row is read.
	 */
	public static enum SettingKeys {
		userName, password, authToken, userCode, userId;
	}
}
