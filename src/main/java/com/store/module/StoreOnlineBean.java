/*
 * Holds one node of the store's online config tree, which may be a root, function module, category
 * or item. parse builds the whole tree recursively from JSON. Author, author link, update time,
 * root URL and category id are inherited from the parent when the node's JSON lacks them. Relative
 * asset paths become full URLs by being joined onto the node's root URL. The "child" array becomes
 * child nodes, and those whose ids appear in the "recommend" array are also collected as
 * recommends. toJson serialises a node with Gson.
 */
package com.store.module;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreOnlineBean implements Serializable {
    /**
     * Marks a story that is a page path rather than text. parse keeps the prefix and joins the
     * rest onto the root URL.
     */
    public static final String STORE_STORY_PREFIX = "url://"; // 商店的story为html
    public static final String STORE_STORY_OTHER_COUNTRY = "OTHER";

    /**
     * Value parse stores when the JSON has no "type".
     */
    public static final int TYPE_UNKNOWN = -1;

    public static final int TYPE_ROOT = 0;// 主模块 - 根节点
    public static final int TYPE_FUNC = 1;// 功能模块
    public static final int TYPE_CATEGORY = 2;// 类别模块
    public static final int TYPE_ITEM = 3;// 具体条目

    public static final int LOCK_PAGE_MAIN = 1; // 解决锁页面为主页日期类型
    public static final int LOCK_PAGE_DETAIL = 2; // 解决锁页面为详情日期类型

    private String id; // 模块id
    private String name; // 模块名称: 即tag!对于客户端而言，tag==null的是类别，否则是具体条目!
    /**
     * Defaults to the parent's id when the JSON has no "cId", so an item records the node that
     * contains it.
     */
    private String categoryId; // 条目所属的类别id
    private String style;// 模块类型: banner，splash
    private String param;// 模块类型参数: banner->preview，splash->stickerUrls等

    private String story;// 模块故事
    private String author;// 作者名称
    private String authorUrl;// 作者链接
    private String lastUpdate;// 最后修改日期
    private String icon;// icon_url
    private String banner;// banner_url
    private String preview;// preview_url
    private String pkgName;
    private String size;
    private String downUrl;// 下载地址
    private String jumpUrl;
    private int versioncode;

    private String rootUrl;
    /**
     * Null when the JSON has no "stickerUrls". Otherwise it holds one full URL per '#'-separated
     * piece.
     */
    private List<String> stickerUrls;// splash剪影效果图url，组成sticker数组
    /**
     * Holds the same child objects as childModules, not copies. It is null when the JSON has no
     * "recommend" array.
     */
    private ArrayList<StoreOnlineBean> recommends;// 推荐内容
    private ArrayList<StoreOnlineBean> childModules;// 子模块
    private int type;// 标示具体展示的是哪个模块
    private boolean buy, lockMain;

    /**
     * Set to -1 by parse when "lockPos" is absent.
     */
    private int lockPosition; // 锁页面的位置

    private boolean downloadOnGP;

    public StoreOnlineBean() {
    }

    public void setLockMain(boolean lockMain){
        this.lockMain = lockMain;
    }
    public void setBuy(boolean buy) {
        this.buy = buy;
    }

    public boolean isLockMain(){
        return this.lockMain;
    }
    public boolean isBuy() {
        return this.buy;
    }
    public int getLockPosition() {
        return lockPosition;
    }

    public void setLockPosition(int lockPosition) {
        this.lockPosition = lockPosition;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public List<String> getStickerUrls() {
        return stickerUrls;
    }

    public void setStickerUrls(List<String> stickerUrls) {
        this.stickerUrls = stickerUrls;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownurl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public ArrayList<StoreOnlineBean> getRecommends() {
        return recommends;
    }

    public void setRecommends(ArrayList<StoreOnlineBean> recommends) {
        this.recommends = recommends;
    }

    public ArrayList<StoreOnlineBean> getChildModules() {
        return childModules;
    }

    public void setChildModules(ArrayList<StoreOnlineBean> childModules) {
        this.childModules = childModules;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * parse stores -1 when "version" is absent.
     */
    public void setVersioncode(int versioncode) {
        this.versioncode = versioncode;
    }

    public int getVersioncode() {
        // 版本号
        return versioncode;
    }

    public boolean isDownloadOnGP() {
        return downloadOnGP;
    }

    public void setDownloadOnGP(boolean downloadOnGP) {
        this.downloadOnGP = downloadOnGP;
    }

    /**
     * Builds a new Gson on each call. Recommends are serialised as well as children, so a
     * recommended child appears twice in the output.
     */
    public String toJson() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        return gson.toJson(this);
    }

    /**
     * parent is null only for the root, in which case every inherited default is an empty string.
     * The recursion goes as deep as the JSON nesting.
     */
    public static StoreOnlineBean parse(JSONObject json, StoreOnlineBean parent) {
        StoreOnlineBean bean = new StoreOnlineBean();

        // Used only when the node's own key is missing. With a parent author of "A" and no
        // "author" key, the child's author is "A".
        String pAuthor = (parent != null ? parent.getAuthor() : "");
        String pAuthorUrl = (parent != null ? parent.getAuthorUrl() : "");
        String pLastUpdate = (parent != null ? parent.getLastUpdate() : "");
        String pCategoryId = (parent != null ? parent.getId() : "");
        String pRootUrl = (parent != null ? parent.getRootUrl() : "");

        bean.setId(json.optString("id", "")); // 模块id
        bean.setName(json.optString("name", "")); // 模块名称: 即tag!对于客户端而言，tag==null的是类别，否则是具体条目!
        bean.setCategoryId(json.optString("cId", pCategoryId)); // 条目所属的类别id
        bean.setStyle(json.optString("style", "")); // 模块类型
        bean.setParam(json.optString("param", "")); // 模块内容

        bean.setAuthor(json.optString("author", pAuthor)); // 作者
        bean.setAuthorUrl(json.optString("aUrl", pAuthorUrl)); // 作者链接
        bean.setLastUpdate(json.optString("time", pLastUpdate)); // 最后修改日期

        bean.setPkgName(json.optString("pkgname", ""));
        bean.setSize(json.optString("size", ""));
        bean.setType(json.optInt("type", TYPE_UNKNOWN));

        bean.setBuy(json.optBoolean("isBuy", false));
        bean.setLockMain(json.optBoolean("isLockMain", false));
        bean.setLockPosition(json.optInt("lockPos", -1));
        bean.setDownloadOnGP(json.optBoolean("isDownloadOnGP", false));

        // A node's own rootUrl overrides the parent's, and its children inherit the overriding
        // value.
        String rootUrl = json.optString("rootUrl", pRootUrl);
        bean.setRootUrl(rootUrl);

        // A default of null tells a missing key apart from an empty one. A missing icon, banner,
        // preview or downurl becomes "" instead of a joined URL.
        String icon = json.optString("icon", null);
        String preview = json.optString("preview", null);
        String banner = json.optString("banner", null);

        // Example: root "r/" with icon "/i.png" gives "r/i.png".
        bean.setIcon(icon != null ? UrlUtils.joinPaths(rootUrl, icon) : "");
        bean.setBanner(banner != null ? UrlUtils.joinPaths(rootUrl,banner) : "");

        if (preview != null) {
            // Each '#'-separated path is joined on its own and the results are rejoined with '#'.
            // Root "r" with "a.png#b.png" gives "r/a.png#r/b.png".
            String[] splitStrs = preview.split("#");
            if (splitStrs.length == 1) {
                preview = UrlUtils.joinPaths(rootUrl, preview);
            } else if (splitStrs.length > 1) {
                StringBuilder builder = new StringBuilder();
                int length = splitStrs.length;

                for (int i = 0; i < length; i++) {
                    builder.append(UrlUtils.joinPaths(rootUrl, splitStrs[i]));
                    builder.append("#");
                }

                // Drops the '#' appended after the last piece.
                builder.deleteCharAt(builder.length() - 1);
                preview = builder.toString();
            }

            bean.setPreview(preview);
        } else {
            bean.setPreview("");
        }

        String stickerUrls = json.optString("stickerUrls", null);
        if (stickerUrls != null) {
            List<String> urls = new ArrayList<>();
            // An input of only '#' characters splits into no pieces, which gives an empty list
            // rather than null.
            String[] splitStrs = stickerUrls.split("#");

            if (splitStrs.length == 1) {
                urls.add(UrlUtils.joinPaths(rootUrl, splitStrs[0]));
            } else if (splitStrs.length > 1) {
                int length = splitStrs.length;
                for (int i = 0; i < length; i++) {
                    urls.add(UrlUtils.joinPaths(rootUrl, splitStrs[i]));
                }
            }

            bean.setStickerUrls(urls);
        } else {
            bean.setStickerUrls(null);
        }

        String downUrl = json.optString("downurl", null);
        bean.setDownurl(downUrl != null ? UrlUtils.joinPaths(rootUrl, downUrl) : "");

        bean.setJumpUrl(json.optString("jumpUrl", ""));

        // story -> 处理成 url://***或 other
        String story = json.optString("story", null);
        if (story != null) {
            if (story.startsWith(STORE_STORY_PREFIX)) {
                bean.setStory(STORE_STORY_PREFIX + UrlUtils.joinPaths(rootUrl, story.substring(STORE_STORY_PREFIX.length())));
            } else {
                bean.setStory(story);
            }
        } else {
            bean.setStory("");
        }

        // parse recommends first
        JSONArray array = json.optJSONArray("recommend");
        ArrayList<String> recommendIdList = null;

        // Only non-empty ids are kept. The list is built before the children are parsed, so each
        // child can be checked as soon as it is created.
        if (array != null) {
            recommendIdList = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                String id = array.optString(i);
                
                if (!TextUtils.isEmpty(id)) {
                    recommendIdList.add(id);
                }
            }
        }
        // recommends is created exactly when recommendIdList is, which lets the add below rely on
        // it.
        if (recommendIdList != null) {
            bean.recommends = new ArrayList<>(recommendIdList.size());
        }

        // verison code
        int versionCode = json.optInt("version", -1);
        bean.setVersioncode(versionCode);

        array = json.optJSONArray("child");
        if (array != null) {
            // childModules stays null without a "child" array. Entries that are not objects are
            // skipped, so positions need not match the JSON.
            bean.childModules = new ArrayList<>(array.length());

            for (int i = 0; i < array.length(); i++) {
                JSONObject childJson = array.optJSONObject(i);

                if (childJson != null) {
                    // Passing this bean as parent lets the child inherit the values resolved
                    // above, including rootUrl and this bean's id as its category id.
                    StoreOnlineBean module = parse(childJson, bean);
                    bean.childModules.add(module);

                    String recommendId = module.getId();

                    // Recommends follow the children's order, not the recommend array's order. A
                    // listed id with no matching child is ignored, and a duplicate child id is
                    // added each time it occurs.
                    if (recommendIdList != null && !TextUtils.isEmpty(recommendId) && recommendIdList.contains(recommendId)) {
                        bean.recommends.add(module);
                    }
                }
            }
        }
        return bean;
    }
}
