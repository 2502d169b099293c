/*
 * Collects the server endpoint URLs the app posts to, plus one file name for stored user details.
 * Each URL is HOST_URL followed by a controller/action path. Every field is a static final String
 * built from constant expressions, so each is a compile-time constant inlined into the classes
 * that read it. Changing HOST_URL or a path therefore needs those classes recompiled, not just
 * this one.
 */
package net.it577.decorate.util;

public class Constants {
	
	/**
	 * Base for every URL below; USER_DETAILS is the only field not built on it.
	 */
	public static final String HOST_URL = "https://www.decor-service.example/decorate/index.php";
	
	public static final String LOGIN_BY_QQ = HOST_URL + "/user/loginByQQ";
	public static final String LOGIN_BY_WX = HOST_URL + "/user/loginByWx";
	public static final String USER_LOGINBYWB = HOST_URL + "/user/loginBySina";
	
	public static final String USER_REGIST = HOST_URL + "/user/regist";
	public static final String USER_UPDATE = HOST_URL + "/user/update";
	public static final String USER_INFO = HOST_URL + "/user/info";
	public static final String UPDATE_HEADERIMAGE = HOST_URL + "/user/updateHeadImage";
	
	public static final String USER_CHATLIST_FOR_ANDROID = HOST_URL + "/user/chatListForAndroid";
	
	/**
	 * The project group covers create, read, update, delete and collection state. Adding a
	 * collection goes through the project controller, while COLLECTION_LIST uses the separate
	 * collection controller.
	 */
	public static final String PROJECT_LIST = HOST_URL + "/project/list";
	public static final String PROJECT_INFO = HOST_URL + "/project/info";
	public static final String PROJECT_CREATE = HOST_URL + "/project/create";
	public static final String PROJECT_UPDATE = HOST_URL + "/project/update";
	public static final String PROJECT_DELETE = HOST_URL + "/project/delete";
	public static final String PROJECT_ISCOLLECTIONED = HOST_URL + "/project/isCollectioned";
	
	/**
	 * PRIJECT_HOUSERTYPELIST and HOUSETYPE_LIST resolve to the same path. Editing one leaves
	 * callers of the other on the old endpoint.
	 */
	public static final String PRIJECT_HOUSERTYPELIST = HOST_URL + "/project/houseTypeList";
	public static final String HOUSETYPE_LIST = HOST_URL + "/project/houseTypeList";
	public static final String PRIJECT_STYLELIST = HOST_URL + "/project/styleList";
	public static final String METHOD_LIST = HOST_URL + "/project/methodList";
	public static final String COLLECTION_LIST = HOST_URL + "/collection/list";
	public static final String PROJECT_ADDCOLLECTION = HOST_URL + "/project/addCollection";
	public static final String PROJECT_TYPELIST = HOST_URL + "/project/typeList";
	
	public static final String LOG_CREATE = HOST_URL + "/log/create";
	public static final String LOG_DELETE = HOST_URL + "/log/delete";
	public static final String LOG_INFO = HOST_URL + "/log/info";
	public static final String LOG_LAUD = HOST_URL + "/log/laud";
	public static final String LOG_UPDATE = HOST_URL + "/log/update";
	public static final String LOG_LIST = HOST_URL + "/log/list";
	public static final String LOG_LISTBYLOG = HOST_URL + "/log/listByLog";
	
	/**
	 * APP_DATA and SETTING_APPDATA are identical URLs, so a path change must be made to both.
	 */
	public static final String APP_DATA = HOST_URL + "/setting/appData";
	
	public static final String COMMENT_CREATE = HOST_URL + "/comment/create";
	public static final String COMMENT_LIST = HOST_URL + "/comment/list";
	
	public static final String HELPPAGE_LIST = HOST_URL + "/helpPage/list";
	
	public static final String APPOINTMNET_CREATE = HOST_URL + "/appointment/create";
	public static final String APPOINTMNET_MONEYLIST = HOST_URL + "/appointment/moneyList";
	
	public static final String SETTING_APPDATA = HOST_URL + "/setting/appData";
	/**
	 * Same URL as COMMENT_LIST; callers may use either name.
	 */
	public static final String COMMENT = HOST_URL + "/comment/list";
	
	public static final String USERTHEME_CREATE = HOST_URL + "/userTheme/create";
    public static final String USERTHEME_DELETE = HOST_URL + "/userTheme/delete";
    public static final String USERTHEME_LIST = HOST_URL + "/userTheme/list";
    public static final String USERTHEME_UPDATE = HOST_URL + "/userTheme/update";

    /**
     * The message centre list is served by the jpushLog controller rather than a user path.
     */
    public static final String MESSAGECENTER=HOST_URL+"/jpushLog/list";
    
    /**
     * STYLE_LIST and TYPE_LIST duplicate PRIJECT_STYLELIST and PROJECT_TYPELIST exactly. YEAR_LIST
     * is the only project list without a twin.
     */
    public static final String STYLE_LIST = HOST_URL + "/project/styleList";
    public static final String TYPE_LIST = HOST_URL + "/project/typeList";
    public static final String YEAR_LIST = HOST_URL + "/project/yearList";
    
    public static final String CASESTYLE_LIST = HOST_URL + "/caseStyle/list";
    public static final String CASES_LIST = HOST_URL + "/cases/list";
    public static final String CASES_INFO = HOST_URL + "/cases/info";
    public static final String CASES_ADDCOMMENT = HOST_URL + "/cases/addComment";
    public static final String CASES_COMMENTLIST = HOST_URL + "/cases/commentList";
    public static final String CASES_MYCOMMENTLIST = HOST_URL + "/cases/myCommentList";
    /**
     * TYPELIST points at the poetry controller, while TYPE_LIST and PROJECT_TYPELIST point at the
     * project controller. The names differ only by an underscore.
     */
    public static final String TYPELIST =HOST_URL + "/poetry/typeList";
    public static final String POETRY_CREATE=HOST_URL + "/poetry/create";
    public static final String POETRY_DELETE=HOST_URL + "/poetry/delete";
    public static final String POETRY_UPDATE=HOST_URL + "/poetry/update";
    public static final String POETRY_LIST=HOST_URL + "/poetry/list";
    public static final String POETRY_MYLIST=HOST_URL + "/poetry/mylist";
    
    public static final String CITY_LIST = HOST_URL + "/city/list";
    
    /**
     * 用户信息
     */
    public static final String	USER_DETAILS = "userDetails.xml";
    
    
}
