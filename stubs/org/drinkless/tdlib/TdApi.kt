/*
 * Stand-in for TDLib's generated API classes (org.drinkless.tdlib.TdApi), which no package
 * registry serves. Only the types, constructors and fields the app's TDLib wrapper uses are here,
 * as plain holders; the inert stand-in Client never produces any of them but an Error.
 */
package org.drinkless.tdlib

class TdApi private constructor() {
    abstract class Object
    abstract class Function : Object()
    abstract class Update : Object()

    class Error(val code: Int, val message: String) : Object()

    // ---- authorization ----
    abstract class AuthorizationState : Object()
    class AuthorizationStateWaitTdlibParameters : AuthorizationState()
    class AuthorizationStateWaitPhoneNumber : AuthorizationState()
    class AuthorizationStateWaitCode : AuthorizationState()
    class AuthorizationStateWaitPassword : AuthorizationState()
    class AuthorizationStateWaitRegistration : AuthorizationState()
    class AuthorizationStateReady : AuthorizationState()
    class AuthorizationStateLoggingOut : AuthorizationState()
    class AuthorizationStateClosing : AuthorizationState()
    class UpdateAuthorizationState(val authorizationState: AuthorizationState) : Update()

    class SetTdlibParameters : Function() {
        var databaseDirectory: String = ""
        var apiId: Int = 0
        var apiHash: String = ""
        var systemLanguageCode: String = ""
        var deviceModel: String = ""
        var applicationVersion: String = ""
    }
    class SetLogVerbosityLevel(val newVerbosityLevel: Int) : Function()
    class SetAuthenticationPhoneNumber(val phoneNumber: String, val settings: Object?) : Function()
    class CheckAuthenticationCode(val code: String) : Function()
    class CheckAuthenticationPassword(val password: String) : Function()
    class ResendAuthenticationCode : Function()
    class RegisterUser(val firstName: String, val lastName: String, val disableNotification: Boolean) : Function()

    // ---- users and chats ----
    class GetMe : Function()
    class User(val id: Long, val firstName: String?, val lastName: String?) : Object()
    class SearchUserByPhoneNumber(val phoneNumber: String, val onlyLocal: Boolean) : Function()
    class CreatePrivateChat(val userId: Long, val force: Boolean) : Function()

    abstract class ChatType : Object()
    class ChatTypePrivate : ChatType()
    class ChatTypeSecret : ChatType()
    class ChatTypeBasicGroup : ChatType()
    class ChatTypeSupergroup : ChatType()
    class Chat(val id: Long, val type: ChatType, val title: String, val unreadCount: Int) : Object()

    abstract class ChatList : Object()
    class ChatListMain : ChatList()
    class GetChats(val chatList: ChatList, val limit: Int) : Function()
    class Chats(val totalCount: Int, val chatIds: LongArray) : Object()
    class GetChat(val chatId: Long) : Function()

    // ---- messages ----
    class FormattedText(val text: String, val entities: Array<Object>?) : Object()
    abstract class MessageContent : Object()
    class MessageText(val text: FormattedText) : MessageContent()
    class Message(
        val id: Long,
        val chatId: Long,
        val isOutgoing: Boolean,
        val date: Int,
        val content: MessageContent,
    ) : Object()
    class Messages(val totalCount: Int, val messages: Array<Message>) : Object()
    class UpdateNewMessage(val message: Message) : Update()
    class GetChatHistory(
        val chatId: Long,
        val fromMessageId: Long,
        val offset: Int,
        val limit: Int,
        val onlyLocal: Boolean,
    ) : Function()

    abstract class InputMessageContent : Object()
    class InputMessageText(val text: FormattedText, val linkPreviewOptions: Object?, val clearDraft: Boolean) : InputMessageContent()
    class SendMessage(
        val chatId: Long,
        val topicId: Object?,
        val replyTo: Object?,
        val options: Object?,
        val replyMarkup: Object?,
        val inputMessageContent: InputMessageContent,
    ) : Function()
}
