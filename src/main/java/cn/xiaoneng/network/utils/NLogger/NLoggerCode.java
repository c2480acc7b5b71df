/*
 * Defines public static final string constants, each a short readable label naming an area of the
 * SDK, such as initialization, connection handling, sending and receiving messages, and
 * chat-window features; the class holds no other state or behaviour.
 */
package cn.xiaoneng.network.utils.NLogger;

public class NLoggerCode {
    /**
     * These are compile-time constants, so Java inlines their values into the classes that use
     * them, and any class using them must be recompiled after a value changes.
     */
    public static final String SDKINIT = "sdk初始化";
    public static final String SETTINGSLIST = "接待组列表";

    public static final String SERVERURL = "服务器地址";
    public static final String INPUTGUIDE = "输入引导";
    public static final String EVALUATE = "评价设置";

    /**
     * Every label from here through IMCCPULLHIS starts with "IMCC-", so a search for that prefix
     * finds all of them, including IMCONNECT, whose field name lacks it.
     */
    public static final String IMCCCONECT = "IMCC-连接";
    public static final String IMCCKALIVE = "IMCC-kalive";
    public static final String IMCCLONG = "IMCC-长连接";
    public static final String IMCCSHORT = "IMCC-短连接";
    public static final String IMCCCCLIENT = "IMCC-client";
    public static final String IMCCSENDMSG = "IMCC-发送消息";
    public static final String IMCCRECEIVEMSG = "IMCC-接收消息";
    public static final String IMCCPULL = "IMCC-拉取消息";
    public static final String IMCONNECT = "IMCC-IM连接";
    public static final String IMCCPULLHIS = "IMCC-拉历史消息";

    public static final String CONVERLIST = "会话列表";
    public static final String HISYORY = "历史消息";

    /**
     * Receive labels are split into a core-layer label and UI-layer labels ("ui层"), and each
     * UI-layer label is suffixed with a message number or kind.
     */
    public static final String RECEIVECORE = "接收消息core层";
    public static final String REMOVESAME = "去重";
    public static final String RECEIVE5003 = "接收消息ui层-5003";
    public static final String RECEIVE5031 = "接收消息ui层-5031";
    public static final String RECEIVE6021 = "接收消息ui层-6201";
    public static final String RECEIVE5026 = "接收消息ui层-5026";
    public static final String RECEIVESYS = "接收消息ui层-系统消息";
    public static final String RECEIVE5006 = "接收消息ui层-5006";
    public static final String RECEIVE5001 = "接收消息ui层-5001";
    public static final String RECEIVE5007 = "接收消息ui层-5007";
    public static final String RECEIVE5004 = "接收消息ui层-5004";
    public static final String STOREMSG = "存消息";
    public static final String GETMSG = "取消息";


    public static final String INPUTCONVER = "加入会话";
    public static final String LEAVECONVER = "离开会话";
    public static final String SENDMSG = "发送消息";
    /**
     * These three labels extend the plain send label with a "-" suffix, so a text match on
     * SENDMSG's value also finds them.
     */
    public static final String SWITCH = "发送消息-转人工";
    public static final String SENDAssociateMSG = "发送消息-协同会话";
    public static final String SENDLEAVE = "发送消息-留言";
    public static final String SENDSTATUS = "消息回执";

    public static final String CHATSETTING = "聊窗设置";
    /**
     * As with the send labels, this value is CHATSETTING's text plus a suffix.
     */
    public static final String LOGO = "聊窗设置-企业logo";

    public static final String LOGIN = "登录";
    public static final String GOODS = "商品详情";
    public static final String ACCOUNT = "账号中心";
    public static final String TRAIL = "轨迹";
    public static final String BACKGROUND = "后台逻辑";
    public static final String CHAT_OPERATOR = "输入面板";

    //聊窗场景
    public static final String REFRESHUI = "UI刷新";
    public static final String KFSTATUS = "客服状态";
    public static final String LEAVE = "留言";
    public static final String HYPERMSG = "超媒体";
    public static final String PUSH = "推送";
    public static final String REQUESTKF = "请求客服";
    public static final String AGORA = "声网";
    public static final String PICTURE = "图片";
    public static final String VOICE = "语音";
    public static final String VIDEO = "视频";
    public static final String FIXTIME = "时间矫正";
    public static final String UNREADMSG = "未读消息";
    public static final String KFNAME = "客服名字";
    public static final String DESTORY = "销毁";

    /**
     * Declared apart from the others, yet it carries the same "IMCC-" prefix, so a prefix search
     * still groups it with them.
     */
    public static final String IMCCRESTORELONG = "IMCC-恢复长连接";
}
