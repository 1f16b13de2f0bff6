package com.zalneren.passengerapp.models;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalneren.passengerapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the adapter that will display the list of chat messages
 */
public class ChatAdapter  extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * The items in the chat view
     */
    private final List<ChatMessage> messagelist;

    /**
     * One formatter per adapter, used again on every bind.
     */
    private SimpleDateFormat dateFormat;

    public ChatAdapter(List<ChatMessage> messageList) {
        this.messagelist = messageList;
        dateFormat = new SimpleDateFormat("HH:mm a");

    }

    @Override
    public ChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_view_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatAdapter.ViewHolder holder, int position) {
        ChatMessage message = messagelist.get(position);
        holder.chatTextView.setText(message.message);
        holder.nameuserTextView.setText(message.getNameuserchat());

        // getTime() must return a Date or a Number. Format.format throws IllegalArgumentException
        // for other types.
        holder.timechatTextView.setText(String.valueOf(dateFormat.format(message.getTime())));
    }

    @Override
    public int getItemCount() {
        // The list from the constructor must not be null.
        return messagelist.size();
    }
    /**
     * Appends to the list given to the constructor, so the caller's list grows too and must allow
     * add. A null argument throws. The whole list is redrawn.
     */
    public void LoadChat(ArrayList<ChatMessage> mPathMessage) {

        for (ChatMessage singleMessages: mPathMessage) {
                messagelist.add(singleMessages);
        }
        this.notifyDataSetChanged();

    }
    /**
     * Class that maintains references to each of the views in the recyclable view
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * This will be the reference to the view that we are filling
         */
        private View viewBase;
        /**
         * The text for the user chat
         */
        public TextView chatTextView;
        /**
         * The text for the chat user
         */
        public TextView nameuserTextView;

        /**
         * The text for the chat time
         */
        public TextView timechatTextView;

        public ViewHolder(View v) {
            super(v);
            viewBase = v;

            chatTextView = (TextView) viewBase.findViewById(R.id.tvMessage);
            nameuserTextView = (TextView) viewBase.findViewById(R.id.userchatname);
            timechatTextView = (TextView) viewBase.findViewById(R.id.timeChatTextView);
        }
    }
}
