package app.call.session;

import io.agora.ValueCallBack;
import io.agora.chat.ChatMessage;
import io.agora.chat.CursorResult;
import io.agora.chat.FetchMessageOption;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import callbacks.ValueCallBackDefaults;
import collections.EmptyLists;
import text.TextUtils2;

/**
 * Fetches room history page by page, accumulating into collected until there is no next page or
 * enough has been gathered, then delivers.
 */
public final class HistoryPageCallback implements ValueCallBack {
    public final ArrayList collected;
    public final ChatLogger logger;
    public final long requestId;
    public final LoginSession session;
    public final String roomId;
    public final LinkedHashSet seenIds;
    public final FetchMessageOption option;

    public HistoryPageCallback(LoginSession session, ArrayList collected, ChatLogger logger, String roomId, LinkedHashSet seenIds, long requestId, FetchMessageOption option) {
        this.session = session;
        this.collected = collected;
        this.logger = logger;
        this.roomId = roomId;
        this.seenIds = seenIds;
        this.requestId = requestId;
        this.option = option;
    }

    @Override
    public final void onError(int code, String error) {
        LoginSession loginSession = session;
        // Nothing is delivered after the session has stopped.
        if (loginSession.stopped.get()) return;
        String message = "historyMessages pageFailed room=" + this.roomId + " page=" + this.seenIds.size() + " collected=" + this.collected.size() + " code=" + code + " message=" + (error != null ? error : "");
        logger.getClass();
        ChatLogger.warn(message);
        // A failed page still delivers what earlier pages collected.
        loginSession.deliverHistory(this.requestId, this.roomId, this.collected);
    }

    @Override
    public final void onProgress(int progress, String status) {
        ValueCallBackDefaults.onProgress(this, progress, status);
    }

    @Override
    public final void onSuccess(Object result) {
        CursorResult cursorResult = (CursorResult) result;
        LoginSession loginSession = session;
        if (loginSession.stopped.get()) {
            return;
        }
        // A null result or null data counts as an empty page.
        List list = cursorResult != null ? (List) cursorResult.getData() : null;
        if (list == null) {
            list = EmptyLists.EMPTY;
        }
        this.collected.addAll(list);
        String cursor = cursorResult != null ? cursorResult.getCursor() : null;
        // A null cursor is treated as empty, which means there is no next page.
        if (cursor == null) {
            cursor = "";
        }
        // Counts new messages across everything collected, not just this page. Exceeding int range
        // throws.
        int chatCount = 0;
        for (ChatMessage chatMessage : (ArrayList<ChatMessage>) this.collected) {
            if (loginSession.isNewMessage(chatMessage) && ++chatCount < 0) {
                throw new ArithmeticException("Count overflow has happened.");
            }
        }
        String summary = "historyMessages pageSuccess room=" + this.roomId + " page=" + this.seenIds.size() + " received=" + list.size() + " collected=" + this.collected.size() + " chatCount=" + chatCount + " hasNext=" + !TextUtils2.isEmpty((CharSequence) cursor);
        this.logger.getClass();
        ChatLogger.info(summary);
        int size = this.collected.size();
        // Keeps fetching while a next page exists, fewer than 5 new messages were found and fewer
        // than 100 messages were collected. For example, pages of 40 stop after 3.
        if (!TextUtils2.isEmpty((CharSequence) cursor) && chatCount < 5 && size < 100) {
            LoginSession.fetchHistoryPage(this.session, this.roomId, this.requestId, this.option, cursor, this.collected, this.seenIds);
            return;
        }
        loginSession.deliverHistory(this.requestId, this.roomId, this.collected);
    }
}
