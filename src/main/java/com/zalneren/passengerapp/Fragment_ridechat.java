/*
 * Runs the in-ride chat with the driver. Earlier messages are restored from the JSON history kept
 * by PreferensActivity and shown in a RecyclerView through ChatAdapter. New outgoing messages are
 * handed to the OnChangeData listener, appended and saved back. The host drives the chat from
 * outside: setTaxiSeleccionado and setListeneOnChangeData must be called before send is pressed,
 * and setNewMessageFromDriver appends incoming messages. changeListMessage and reenviarChat mark
 * failed messages and resend them to the last vehicle used. mListMessage is the one list shared
 * with the adapter, so additions are followed by notifyDataSetChanged or a new adapter.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.models.ChatAdapter;
import com.zalneren.passengerapp.models.ChatMessage;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.Taxi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * getChildPosition in SpacesItemDecoration is deprecated; this annotation silences that warning.
 */
@SuppressWarnings("deprecation")
public class Fragment_ridechat extends Fragment {

    public static final String TAG = "Fragment_ridechat";

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Vehicle key of the last message sent from here. reenviarChat sends queued messages to it, so
     * it stays empty until one send has happened.
     */
    public String mvehicleId="";
    private Taxi mTaxiSeleccionado;
    private String mParam1;
    private String mParam2;

    /**
     * Shared by reference with the adapter. It is null until onCreateView, which
     * setNewMessageFromDriver, changeListMessage and clearMessageList check for.
     */
    public List<ChatMessage>mListMessage;
    /**
     * Own messages marked unsent by changeListMessage, waiting for reenviarChat.
     */
    private List<ChatMessage>mListadeChatsinEnviar;
    private RecyclerView mRvConversacion;
    private RecyclerView.LayoutManager mlayoutmanager;
    private ChatAdapter adapter;
    private EditText messageEditText;
    private ImageButton btnSend;

    private OnChangeData mOnchangeDataListener;

    public Fragment_ridechat() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Fragment_ridechat.
     */
    public static Fragment_ridechat newInstance(String param1, String param2) {
        Fragment_ridechat fragment = new Fragment_ridechat();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mlayoutmanager = new LinearLayoutManager(getActivity());
        // Resize mode lets the window shrink above the keyboard so the input row stays visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View mviewroot = inflater.inflate(R.layout.fragment_ridechat,container,false);
        mListMessage = new ArrayList<>();
        mListadeChatsinEnviar = new ArrayList<>();
        PreferensActivity preferensActivity = new PreferensActivity();
        Gson gson = new Gson();
        Type tipoListaChats = new TypeToken<ArrayList<ChatMessage>>() {}.getType();
        String chatlist = preferensActivity.getChatList(getActivity().getApplicationContext());
        Log.d(TAG,"LISTA DE CHATS "+chatlist);
        // Without stored history the chat starts from the empty list created above.
        if (chatlist!=null && !chatlist.isEmpty()){
            Log.d(TAG,"ESTE ES EL CHAT LIST 2");
            mListMessage = gson.fromJson(chatlist,tipoListaChats);
        }
        adapter = new ChatAdapter(mListMessage);
        mRvConversacion = (RecyclerView) mviewroot.findViewById(R.id.recyclerVieWchat);
        mRvConversacion.setLayoutManager(mlayoutmanager);
        mRvConversacion.setHasFixedSize(true);
        mRvConversacion.setAdapter(adapter);
        // Gives 5-pixel gaps around each message.
        mRvConversacion.addItemDecoration(new SpacesItemDecoration(5));

        messageEditText = (EditText) mviewroot.findViewById(R.id.editmessagecontent);
        messageEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        btnSend = (ImageButton) mviewroot.findViewById(R.id.btnSendChat);

        return mviewroot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The click handler is attached here, after the view exists. Pressing send needs
        // mTaxiSeleccionado and mOnchangeDataListener already set.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                  // Reading the text also empties the input box, even when nothing is sent.
                  final String mcontentMessage =  getContentMessage();

                // Only the exact empty string is skipped; a message of spaces is sent.
                if (!mcontentMessage.equals("")){
                    String mridid = mTaxiSeleccionado.getRideid();

                    String taxiId = mTaxiSeleccionado.getVehiclekey();
                    mvehicleId= taxiId;
                    // si no es vacio el contenido se envia el mensaje
                    ChatMessage mMyMesssage = new ChatMessage(1,mcontentMessage,mridid,System.currentTimeMillis(),"Yo ",true,mListMessage.size()+1);
                    // The message is handed to the listener before it is added and saved locally,
                    // so the list shows it whatever the send outcome.
                    mOnchangeDataListener.onSendChatTaxi(mMyMesssage,taxiId);

                    mListMessage.add(mMyMesssage);

                    //Se guarda la lista de mensajes
                    PreferensActivity preferensActivity = new PreferensActivity();
                    String chatJSON = new Gson().toJson(mListMessage);
                    // The whole history is rewritten under Constants.CHATHISTORY on each send.
                    // Messages received from the driver are saved only when a later send rewrites
                    // the list.
                    preferensActivity.setChatList(Constants.CHATHISTORY,chatJSON,getActivity().getApplicationContext());

                    adapter.notifyDataSetChanged();
                    mRvConversacion.scrollToPosition(mListMessage.size()-1);
                }

            }
        });

    }

    /**
     * Returns the typed text, or "" when the box is empty, and clears the box either way.
     */
    private String getContentMessage(){

        String message = ((messageEditText.getText().toString().isEmpty())? "":messageEditText.getText().toString());
        messageEditText.setText("");
       return  message;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the location action while the chat is shown; the item must be present in the menu.
        MenuItem item = menu.findItem(R.id.ic_menulocation);
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void onButtonPressed(Uri uri) {

    }

    /**
     * Plays the default notification sound, then appends the message. MediaPlayer.create returns
     * null when the sound cannot be prepared, which only skips the sound. A message arriving
     * before onCreateView still plays the sound but is dropped.
     */
    public void setNewMessageFromDriver(ChatMessage mchatmessage){
        if (mchatmessage==null) return;
        if(getActivity()==null) return;
        Uri pinnotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer nmpnotificaton = MediaPlayer.create(getActivity().getApplicationContext(), pinnotification);
        if (nmpnotificaton!=null){
            nmpnotificaton.start();
        }
        if (mListMessage!= null){
            mListMessage.add(mchatmessage);
            adapter.notifyDataSetChanged();
            mRvConversacion.scrollToPosition(mListMessage.size()-1);
        }

    }

    /**
     * Must run after onCreateView, since it needs the input box's window token.
     */
    public void HideKeyboard(){
        if (getActivity()==null){
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);

    }

    /**
     * Clears only when the adapter has rows, then swaps in a new adapter over the same emptied
     * list. This method leaves the stored history unchanged.
     */
    public void clearMessageList(){
        if (mListMessage!=null){
            if (adapter.getItemCount()>0){
                mListMessage.clear();
                adapter = new ChatAdapter(mListMessage);
                mRvConversacion.setAdapter(adapter);

            }
        }

    }

    public void setListeneOnChangeData(OnChangeData mlistener){
        mOnchangeDataListener = mlistener;
    }

    /**
     * Putting a top offset only on the first item keeps the gap between neighbours at one space.
     * With 5, item 0 gets 5 above and every item 5 below, so rows sit 5 apart instead of 10.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            // Solo el primer elemento lleva margen superior
            if (parent.getChildPosition(view) == 0 ) {
                outRect.top = space;
            }
        }
        }

    public void setTaxiSeleccionado(Taxi mTaxi){
        mTaxiSeleccionado = mTaxi;

    }

    /**
     * Marks as unsent each own message (sender 1) whose chatId matches and queues it for
     * reenviarChat. Calling twice for the same id queues it twice, and the list is not redrawn
     * here.
     */
    public void changeListMessage(ChatMessage mchatmessage){
            if (mListMessage!=null){
                for (ChatMessage mchat:mListMessage){

                    if ((mchat.getSender()==1)&&(mchatmessage.chatId==mchat.chatId)){
                        mchat.setEnviado(false);
                       mListadeChatsinEnviar.add(mchat);
                    }
                }
            }
    }

    /**
     * Resends every queued message to mvehicleId and empties the queue, so a later call does not
     * send them again.
     */
    public void reenviarChat(){

        // The queue is null only before onCreateView; in that case the method just logs.
        if (mListadeChatsinEnviar!=null){
            if(mListadeChatsinEnviar.size()>0){

                for (ChatMessage mchat: mListadeChatsinEnviar){
                    mOnchangeDataListener.onSendChatTaxi(mchat,mvehicleId);
                }
                mListadeChatsinEnviar.clear();

            }
        }
        else{
            Log.d(TAG,"ENTRO A REENVIAR");
        }
    }
    /**
     * Se restaura la lista de mensajes guardada y se actualizan el adapter
     */
    public void restoreChatList(ArrayList mlistaMensajes){

        Log.d(TAG,"RESTORE CHAT");
            if (mlistaMensajes!= null){
                    if (mlistaMensajes.size()>0){
                            // The given list becomes the shared list. A null or empty argument
                            // keeps the current messages.
                            mListMessage = mlistaMensajes;
                            Log.d(TAG,"TAMANIO DE LA LISTA "+mListMessage.get(0).getMessage());
                            adapter = new ChatAdapter(mListMessage);
                            adapter.notifyDataSetChanged();
                            // Before onCreateView there is no list view yet; it then reads the
                            // stored history itself.
                            if (mRvConversacion != null)
                                mRvConversacion.setAdapter(adapter);
                    }

            }
    }
}
