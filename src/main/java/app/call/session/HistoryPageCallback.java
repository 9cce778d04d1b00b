/*
 * Handles one page of a room history fetch and decides whether to ask for another. Every page
 * appends into the same collected list and cursor set, and these are handed back to
 * ChatRoomManager.Companion.fetchHistoryPage for the next page, so one fetch grows a single list
 * across calls. The chain ends by passing the collected messages to deliverHistory, on error as
 * well as on success, so callers get whatever arrived before a failure. Nothing is delivered once
 * the session is stopped.
 */
package app.call.session;

import io.agora.ValueCallBack;
import io.agora.chat.ChatMessage;
import io.agora.chat.CursorResult;
import io.agora.chat.FetchMessageOption;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import android.text.TextUtils;
import java.util.Collections;

public final class HistoryPageCallback implements ValueCallBack<CursorResult<ChatMessage>> {
    public final ArrayList collected;
    public final ImManager logger;
    public final long generation;
    public final ChatRoomManager session;
    public final String roomId;
    public final LinkedHashSet seenCursors;
    public final FetchMessageOption option;

    public HistoryPageCallback(ChatRoomManager session, ArrayList collected, ImManager logger, String roomId, LinkedHashSet seenCursors, long generation, FetchMessageOption option) {
        this.session = session;
        this.collected = collected;
        this.logger = logger;
        this.roomId = roomId;
        this.seenCursors = seenCursors;
        this.generation = generation;
        this.option = option;
    }

    @Override
    public final void onError(int code, String error) {
        if (this.session.stopped.get()) return;
        String message = "historyMessages pageFailed room=" + this.roomId + " page=" + this.seenCursors.size() + " collected=" + this.collected.size() + " code=" + code + " message=" + (error != null ? error : "");
        ImManager.logWarning(message);
        this.session.deliverHistory(this.generation, this.roomId, this.collected);
    }

    @Override
    public final void onProgress(int progress, String status) {
        ValueCallBack.super.onProgress(progress, status);
    }

    @Override
    public final void onSuccess(CursorResult<ChatMessage> result) {
        if (this.session.stopped.get()) {
            return;
        }
        // A null result or null data counts as an empty page, and a null cursor becomes the empty
        // string, which ends paging.
        List list = result != null ? result.getData() : null;
        if (list == null) {
            list = Collections.EMPTY_LIST;
        }
        this.collected.addAll(list);
        String cursor = result != null ? result.getCursor() : null;
        if (cursor == null) {
            cursor = "";
        }
        int chatCount = 0;
        for (ChatMessage chatMessage : (ArrayList<ChatMessage>) this.collected) {
            // Counts displayable messages across everything collected so far, not just this page.
            if (this.session.hasDisplayableContent(chatMessage) && ++chatCount < 0) {
                throw new ArithmeticException("Count overflow has happened.");
            }
        }
        String summary = "historyMessages pageSuccess room=" + this.roomId + " page=" + this.seenCursors.size() + " received=" + list.size() + " collected=" + this.collected.size() + " chatCount=" + chatCount + " hasNext=" + !TextUtils.isEmpty(cursor);
        ImManager.logInfo(summary);
        int size = this.collected.size();
        // Keeps paging while a next cursor exists, there are fewer than 5 displayable messages and
        // fewer than 100 messages in total. For example, a first page of 40 with 3 displayable and
        // a cursor asks for more, while 100 collected stops paging regardless.
        if (!TextUtils.isEmpty(cursor) && chatCount < 5 && size < 100) {
            ChatRoomManager.Companion.fetchHistoryPage(this.session, this.roomId, this.generation, this.option, cursor, this.collected, this.seenCursors);
            return;
        }
        this.session.deliverHistory(this.generation, this.roomId, this.collected);
    }
}
