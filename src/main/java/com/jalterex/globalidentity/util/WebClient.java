/*
 * Declares, as a Retrofit interface, the HTTP endpoints used for sign-up, login, profiles,
 * settings, search, favorites, messaging, blocking and notifications. Methods that take a Callback
 * return void and run asynchronously, handing the parsed response or the error to that callback.
 * Methods that return a model type block the caller until the response is parsed. Request objects
 * are sent through @Body, and each {name} in a path template is filled from the @Path argument
 * with the same name. Apart from the sign-up, login, device and forgot-password endpoints, every
 * method sends the session id as the Authorization header.
 */
package com.jalterex.globalidentity.util;

import java.util.List;

import com.jalterex.globalidentity.util.Model.*;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Holds only the nested interface and has no state or behaviour of its own.
 */
public class WebClient {
	/**
	 * Retrofit builds the implementation of this interface as a proxy. In asynchronous methods the
	 * Callback must stay the last parameter.
	 */
	public interface iWebClient {
		@POST("/SignUp2")
		void SignUp(@Body SignUpRequest2 request, Callback<GeneralResponse> getResponse);
		
		@POST("/Login3")
		void Login3(@Body LoginRequest3 request, Callback<LoginResponse3> getResponse);	
		
		/**
		 * Calls the same endpoint as Login3 but blocks until the reply arrives. It returns
		 * LoginResponse3 directly, and on a network or HTTP failure it throws a RetrofitError
		 * instead of calling a callback.
		 */
		@POST("/Login3")
		LoginResponse3 LoginSynchronous(@Body LoginRequest3 request);	
		
		/**
		 * Blocking call, like the device-token update below, and neither sends an Authorization
		 * header.
		 */
		@POST("/RegisterDevice")
		GeneralResponse RegisterDeviceSynchronous(@Body RegisterDeviceRequest request);
		
		@POST("/UpdateDeviceToken")
		GeneralResponse UpdateDeviceTokenSynchronous(@Body UpdateDeviceTokenRequest request);
		
		/**
		 * Sends the session id in the header and the LogoutRequest as the body of the same
		 * request.
		 */
		@POST("/Logout3")
		void Logout(@Header("Authorization") String sessionId, @Body LogoutRequest request, Callback<GeneralResponse> getResponse);	
		
		@POST("/DeleteMyAccount")
		void DeleteMyAccount(@Header("Authorization") String sessionId, Callback<GeneralResponse> getResponse);
		
		@POST("/GetMyProfile3")
		void GetMyProfile3(@Header("Authorization") String sessionId, Callback<UserProfileResponse3> getResponse);
		
		/**
		 * The id is formatted into the segment, so userId 42 requests /GetUsersProfile3/userId=42.
		 */
		@GET("/GetUsersProfile3/userId={userId}")
		void GetUsersProfile3(@Header("Authorization") String sessionId, @Path("userId") int userId, Callback<UserProfileResponse3> getResponse);
		
		@GET("/GetUserNameImage/id={USERID}")
		void GetUserNameImage(@Header("Authorization") String sessionId, @Path("USERID") int userId, Callback<GetUserNameImageResponse> getResponse);
		
		@POST("/EditProfile")
		void EditProfile(@Header("Authorization") String sessionId, @Body UserInfo3 userInfo, Callback<GeneralResponse> getResponse);
		
		@POST("/ForgotPassword")
		void ForgotPassword(@Body ForgotPasswordRequest request, Callback<GeneralResponse> getResponse);
		
		@POST("/ChangePassword")
		void ChangePassword(@Header("Authorization") String sessionId, @Body ChangePasswordRequest request, Callback<GeneralResponse> getResponse);
		
		@POST("/GetMySettings3")
		void GetMySettings3(@Header("Authorization") String sessionId, Callback<GetMySettingsResponse3> getResponse);
		
		@POST("/SaveMySettings3")
		void SaveMySettings3(@Header("Authorization") String sessionId, @Body SaveMySettingsRequest3 request, Callback<GeneralResponse> getResponse);
		
		@GET("/DiscoverUsers/key={key}/pageno={pageNo}/pagesize={pageSize}")
		void DiscoverUsers(@Header("Authorization") String sessionId, @Path("key") int key, @Path("pageNo") int pageNo, @Path("pageSize") int pageSize, Callback<SearchUsersResponse> getResponse);
		
		/**
		 * The search text is placed in the path and URL-encoded by Retrofit by default. The reply
		 * is parsed as a plain list of strings.
		 */
		@GET("/SearchAutoComplete/searchText={text}")
		void SearchAutoComplete(@Header("Authorization") String sessionId, @Path("text") String key, Callback<List<String>> getResponse);
		
		@GET("/SaveAsFavorite/userId={userId}")
		void SaveAsFavorite(@Header("Authorization") String sessionId, @Path("userId") int userId, Callback<GeneralResponse> getResponse);
		
		@POST("/GetMyFavorites")
		void GetMyFavorites(@Header("Authorization") String sessionId, Callback<GetMyFavoritesResponse> getResponse);
		
		@GET("/DeleteFavorite/userId={userId}")
		void DeleteFavorite(@Header("Authorization") String sessionId, @Path("userId") int userId, Callback<GeneralResponse> getResponse);
		
		@GET("/DeleteWhoFavoritedMe/userId={userId}")
		void DeleteWhoFavoritedMe(@Header("Authorization") String sessionId, @Path("userId") int userId, Callback<GeneralResponse> getResponse);
		
		@POST("/GetWhoFavoritedMe")
		void GetWhoFavoritedMe(@Header("Authorization") String sessionId, Callback<GetMyFavoritesResponse> getResponse);
		
		@POST("/SaveFeedback")
		void SaveFeedback(@Header("Authorization") String sessionId, @Body SaveFeedbackRequest request, Callback<GeneralResponse> getResponse);
		
		/**
		 * The boolean is written as true or false, for example
		 * /SearchUsers/searchText=ann/isWildcard=true.
		 */
		@GET("/SearchUsers/searchText={text}/isWildcard={isWildcard}")
		void SearchUsers(@Header("Authorization") String sessionId, @Path("text") String text, @Path("isWildcard") boolean isWildcard, Callback<SearchUsersResponse> getResponse);
		
		/**
		 * Blocking poll for messages from one user. Here the user and message ids are Strings,
		 * unlike the int ids used by the profile endpoints.
		 */
		@GET("/GetNewMessagesFromUser/id={USERID}/msgid={MSGID}")
		MessagesResponse GetNewMessagesFromUserSync(@Header("Authorization") String sessionId, @Path("USERID") String userId, @Path("MSGID") String msgid);
		
		@GET("/UsersListOfMessages")
		void UsersListOfMessages(@Header("Authorization") String sessionId, Callback<UsersListOfMessagesResponse> getResponse);
		
		@GET("/DeleteMessagesFromUser/id={FROMUSERID}")
		void DeleteMessagesFromUser(@Header("Authorization") String sessionId, @Path("FROMUSERID") String userId, Callback<GeneralResponse> getResponse);
		
		@GET("/MarkMessagesRead/id={FROMUSERID}")
		void MarkMessagesRead(@Header("Authorization") String sessionId, @Path("FROMUSERID") String userId, Callback<GeneralResponse> getResponse);
		
		@GET("/IsUserBlocked/id={FROMUSERID}")
		void IsUserBlocked(@Header("Authorization") String sessionId, @Path("FROMUSERID") String userId, Callback<IsUserBlockedResponse> getResponse);
		
		/**
		 * Blocking and unblocking both report their outcome through IsUserBlockedResponse, the
		 * same type that IsUserBlocked returns.
		 */
		@GET("/BlockUser/id={USERIDTOBLOCK}")
		void BlockUser(@Header("Authorization") String sessionId, @Path("USERIDTOBLOCK") String userId, Callback<IsUserBlockedResponse> getResponse);
		
		@GET("/UnBlockUser/id={USERIDTOUNBLOCK}")
		void UnBlockUser(@Header("Authorization") String sessionId, @Path("USERIDTOUNBLOCK") String userId, Callback<IsUserBlockedResponse> getResponse);
		
		@POST("/SendMessage")
		void SendMessage(@Header("Authorization") String sessionId, @Body SendMessageRequest request, Callback<GeneralResponse> getResponse);
			
		@POST("/MessageHistoryForUser")
		void MessageHistoryForUser(@Header("Authorization") String sessionId, @Body MessageHistoryRequest request, Callback<MessagesResponse> getResponse);
		
		/**
		 * Blocking check of a single message's read state.
		 */
		@GET("/IsMessageRead/id={MSGID}")
		IsMessageReadResponse IsMessageReadSync(@Header("Authorization") String sessionId, @Path("MSGID") String msgId);
		
		@POST("/GetMyNotifications")
		void GetMyNotifications(@Header("Authorization") String sessionId, Callback<GetMyNotificationsResponse> getResponse);
		
		@GET("/MarkNotificationRead/notId={NOTID}")
		void MarkNotificationRead(@Header("Authorization") String sessionId, @Path("NOTID") int notId, Callback<GeneralResponse> getResponse);
		
		@GET("/MarkNotificationDeleted/notId={NOTID}")
		void MarkNotificationDeleted(@Header("Authorization") String sessionId, @Path("NOTID") int notId, Callback<GeneralResponse> getResponse);
		
		/**
		 * Fills three placeholders. For example, userId 7, isAccept false and notId 15 give
		 * /AcceptRejectFavorite/userId=7/isaccept=false/notid=15.
		 */
		@GET("/AcceptRejectFavorite/userId={USERID}/isaccept={ISACCEPT}/notid={NOTID}")
		void AcceptRejectFavorite(@Header("Authorization") String sessionId, @Path("USERID") int userId, @Path("ISACCEPT") boolean isAccept, @Path("NOTID") int notId, Callback<GeneralResponse> getResponse);
		
		
	}
}
