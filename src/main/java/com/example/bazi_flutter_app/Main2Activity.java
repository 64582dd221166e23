/*
 * Drives a test screen for the IM SDK where buttons log in with a typed user ID, create a group,
 * list groups, apply to join, send a group text message and log out, and each result is only
 * logged. The create_group_text field is the state the buttons share: a successful create writes
 * the new group ID there, and join and send read it. Join and send therefore need a create, or a
 * typed group ID, first. The activity registers itself for new and updated messages in onCreate
 * and removes both listeners in onDestroy, and it only logs what arrives.
 */
package com.example.bazi_flutter_app;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMMessageUpdateListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupBaseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing both listener interfaces lets the SDK deliver incoming and updated messages
 * straight to this activity's onNewMessages and onMessagesUpdate.
 */
public class Main2Activity extends AppCompatActivity implements TIMMessageListener, TIMMessageUpdateListener {

    static String tag = Main2Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        // 注册新消息监听器
        TIMManager.getInstance().addMessageListener(this);
        // 注册消息更新监听器
        TIMManager.getInstance().addMessageUpdateListener(this);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The user ID is read when the button is clicked, so text typed after the screen
                // opens is used.
                final String userId = ((EditText) findViewById(R.id.user_id)).getText().toString();
                TIMManager.getInstance().login(userId, "", new TIMCallBack() {
                    @Override
                    public void onError(int code, String errmsg) {
                        Log.d(tag, "login failed. code: " + code + " errmsg: " + errmsg);
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(tag, "login succ");

                        // The conversation list is read only after login has succeeded, and the
                        // group name of each entry is logged.
                        List<TIMConversation> list = TIMManager.getInstance().getConversationList();
                        for (int i = 0; i < list.size(); i++) {
                            Log.i(tag, "conversation," + i + ":" + list.get(i).getGroupName());
                        }
                    }
                });
            }
        });

        findViewById(R.id.create_group).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 群ID取当前时间戳
                TIMGroupManager.CreateGroupParam param = new TIMGroupManager.CreateGroupParam
                                                                ("ChatRoom", String.valueOf(System.currentTimeMillis()));
                List<TIMGroupMemberInfo> members = new ArrayList<TIMGroupMemberInfo>();
                // The creator is taken from the current login, so create_group only makes sense
                // after the login button has succeeded, and that user is the only initial member.
                final String member = TIMManager.getInstance().getLoginUser();
                Log.i(tag, "create group member:" + member);
                TIMGroupMemberInfo info = new TIMGroupMemberInfo(member);
                members.add(info);
                param.setMembers(members);
                TIMGroupManager.getInstance().createGroup(param, new TIMValueCallBack<String>() {
                    @Override
                    public void onError(int code, String errmsg) {
                        Log.d(tag, "create group failed. code: " + code + " errmsg: " + errmsg);
                    }

                    @Override
                    public void onSuccess(String identifier) {
                        Log.d(tag, "create group succ, groupId:" + identifier);
                        ((EditText) findViewById(R.id.create_group_text)).setText(identifier);
                    }
                });
            }
        });

        findViewById(R.id.group_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TIMGroupManager.getInstance().getGroupList(new TIMValueCallBack<List<TIMGroupBaseInfo>>() {
                    @Override
                    public void onError(int code, String desc) {
                        Log.e(tag, "getGroupList err code = " + code + ", desc = " + desc);
                    }

                    @Override
                    public void onSuccess(List<TIMGroupBaseInfo> timGroupBaseInfos) {
                        Log.i(tag, "getGroupList success");
                        for (int i = 0; i < timGroupBaseInfos.size(); i++) {
                            // Each group's base info is logged through its string form, with no
                            // field picked out.
                            Log.i(tag, "GroupList info:" + timGroupBaseInfos.get(i));
                        }
                    }
                });
            }
        });

        findViewById(R.id.join_group).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Join reads the same field that create_group fills, so it applies to whatever
                // group ID is shown there at click time.
                final String groupNumber = ((EditText) findViewById(R.id.create_group_text)).getText().toString();
                TIMGroupManager.getInstance().applyJoinGroup(groupNumber, "some reason", new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        Log.e(tag, "applyJoinGroup err code = " + code + ", desc = " + desc);
                    }

                    @Override
                    public void onSuccess() {
                        Log.i(tag, "applyJoinGroup success");
                    }

                });
            }
        });

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String content = ((EditText) findViewById(R.id.input_text)).getText().toString();
                // The group ID doubles as the conversation ID, because the conversation is opened
                // as a Group conversation.
                final String conversationId = ((EditText) findViewById(R.id.create_group_text)).getText().toString();


                // 发送消息
                final TIMMessage msg = new TIMMessage();

                //添加文本内容
                final TIMTextElem textElem = new TIMTextElem();
                textElem.setText(content);

                //将elem添加到消息
                if (msg.addElement(textElem) != 0) {
                    Log.d(tag, "addElement failed");
                    return;
                }

                // The conversation and message are fixed at click time, so edits to either field
                // during the delay do not change what is sent or where it goes.
                final TIMConversation conversation =
                        TIMManager.getInstance().getConversation(TIMConversationType.Group, conversationId);

                // 延迟3秒后发送
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {//发送消息回调
                            @Override
                            public void onError(int code, String desc) {
                                //发送消息失败
                                Log.d(tag, "send message failed. code: " + code + " errmsg: " + desc);
                            }

                            @Override
                            public void onSuccess(TIMMessage msg) {
                                //发送消息成功
                                Log.e(tag, "SendMsg ok");
                            }
                        });
                    }
                }, 3000);
            }
        });

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout leaves both message listeners registered, and they stay registered until
                // onDestroy.
                TIMManager.getInstance().logout(new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        Log.d(tag, "logout failed. code: " + code + " errmsg: " + desc);
                    }

                    @Override
                    public void onSuccess() {
                        Log.e(tag, "logout ok");

                    }
                });
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Both listeners are removed before super.onDestroy so that the SDK stops calling into
        // this activity once it is gone.
        TIMManager.getInstance().removeMessageListener(this);
        TIMManager.getInstance().removeMessageUpdateListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        // Incoming messages are only logged, and the method returns false.
        Log.i(tag, "onNewMessages list:" + list);
        return false;
    }

    @Override
    public boolean onMessagesUpdate(List<TIMMessage> list) {
        Log.i(tag, "onMessagesUpdate list:" + list);
        return false;
    }
}
