/*
 * Holds shared integer status codes and string markers for the console's services. The WEB, SPARK,
 * MAIL, SMS and SOY groups each use 0 for ended, 1 starting, 2 started, 3 failed and 4 stopping.
 * Because the groups share these values, a code means something only together with its service.
 * The strings hold the text of each service's start, failure and stop markers.
 */
package com.e3.console.pubsub;

public class ServerConstants
{
    public final static int WEB_END = 0;

    public final static int WEB_STARTING = 1;

    public final static int WEB_STARTED = 2;
    
    public final static int WEB_FAILED = 3;
    
    public final static int WEB_STOPPING = 4;
    
    /**
     * Values 5 and 6 exist only for WEB; every other group stops at 4.
     */
    public final static int WEB_REGFAILED = 5;
    
    public final static int WEB_MODIFAILED = 6;

    public final static int SPARK_END = 0;

    public final static int SPARK_STARTING = 1;

    public final static int SPARK_STARTED = 2;
    
    public final static int SPARK_FAILED = 3;
    
    public final static int SPARK_STOPPING = 4;

    
    public final static int MAIL_END = 0;

    public final static int MAIL_STARTING = 1;

    public final static int MAIL_STARTED = 2;
    
    public final static int MAIL_FAILED = 3;
    
    public final static int MAIL_STOPPING = 4;
    
    
    public final static int SMS_END = 0;

    public final static int SMS_STARTING = 1;

    public final static int SMS_STARTED = 2;
    
    public final static int SMS_FAILED = 3;
    
    public final static int SMS_STOPPING = 4;
    
    public final static int SOY_END = 0;

    public final static int SOY_STARTING = 1;

    public final static int SOY_STARTED = 2;
    
    public final static int SOY_FAILED = 3;
    
    public final static int SOY_STOPPING = 4;
    
    /**
     * These error codes, 1 and 2, equal WEB_STARTING and WEB_STARTED, so they must be kept apart
     * from status values.
     */
    public final static int ERROR_STATUS_PORT = 1;
    
    public final static int ERROR_STATUS_STARTFAILED = 2;
    
    /**服务器启动标志*/
    public final static String TOMCAT_SUCCESS_FLAG = "startup.Catalina start";
    
    /**服务器启动失败标志*/
    public final static String WEBSTART_FAILED_FLAG = "E3 Server Start Failed";
    
    /**服务器停止标志*/
    public final static String TOMCAT_STOP_FLAG = "org.apache.coyote.http11.Http11Protocol destroy";
    
    /**
     * These two hold Java exception message text, class name included, unlike the plain server
     * markers around them.
     */
    public final static String TOMCAT_SOCKET_FAILED = "java.lang.Exception: Socket bind failed";
    
    public final static String JVM_BIND_FAILED ="java.net.BindException: Address already in use: JVM_Bind";

    /**E3服务器启动标志*/
    public final static String WEB_SUCCESS_FLAG = "E3 Server Start succeed";
    
    /**E3服务器登记失败标志*/
    public final static String WEB_REGIST_FLAG = "e3server regist failed";
    
    /**Mail服务器启动标志*/
    public final static String MAIL_SUCCESS_FLAG = "Mail Server started";
    
    /**Mail服务器启动失败标志*/
    public final static String MAIL_STARTFAILED = "Mail Server startfailed";
    
    /**Mail服务器停止标志*/
    public final static String MAIL_STOP_FLAG = "Mail Server Stop succeed";
    
    /**Sms服务器启动标志*/
    public final static String SMS_SUCCESS_FLAG = "Sms Server started";
    
    /**Sms服务器启动失败标志*/
    public final static String SMS_STARTFAILED = "Sms Server startfailed";
    
    /**Sms服务器停止标志*/
    public final static String SMS_STOP_FLAG = "Sms Server Stop succeed";
    
    /**Spark服务器启动标志*/
    public final static String SPARK_SUCCESS_FLAG = "SPARK Server Start succeed";
    
    /**Spark服务器启动失败标志*/
    public final static String SPARK_STARTFAILED = "SPARK Server Start Failed";
    
    /**Spark服务器停止标志*/
    public final static String SPARK_STOP_FLAG = "SPARK Server Stop";
    
    /**操作标志，端口被占用*/
    public final static String PORT_FAILED = "Port Failed";
    
    public final static String MODIFIED = "server date had modified";

    public final static String SOY_SUCCESS_FLAG = "Soy Server started";
    
    /**服务器启动失败标志*/
    public final static String SOYSTART_FAILED_FLAG = "Soy Server Failed";
    
    /**服务器停止标志*/
    public final static String SOY_STOP_FLAG = "Soy stopped";
    
    /**
     * This field is not final, so it is null until some code assigns it, and every user shares the
     * one static value.
     */
    public static String CONSOLE_HOME;
}
