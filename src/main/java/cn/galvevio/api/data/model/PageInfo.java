/*
 * Writes a page as JSON in the shape of a user object. Only the id, names, description, url,
 * domain, weihao, avatar, creation time, ptype, lang, remark, status and relation flags carry real
 * data. Counts, location, gender and verification fields always go out as fixed empty, zero, false
 * or -1 values. A runtime switcher can turn HTML escaping off for everyone, whatever the caller
 * asks for.
 */
package cn.galvevio.api.data.model;

import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.Util;

import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

public class PageInfo {
    public long id;
    public String idstr = "";
    public String screen_name = "";
    public String description = "";
    public String url = "";
    public String object_type = "";
    public String domain = "";
    public String weihao = "";
    public String avatar = "";
    /**
     * Transient affects only Java serialization; toJsonV4 still writes these four fields.
     */
    public transient boolean following;
    public transient boolean follow_me;
    public transient int online_status;
    public transient String status = "";
    public String created_at = "";
    public int ptype;
    public String lang = "zh-cn";

    /**
     * Registered once at class load under the key page.info.switcher, and read again on every
     * toJsonV4 call.
     */
    private static Switcher pageInfoDisSwitcher = SwitcherManagerFactoryLoader.getSwitcherManagerFactory()
            .getSwitcherManager().registerSwitcher("page.info.switcher", true);

    public JsonBuilder toJsonV4(boolean trimStatus, boolean htmlEscape, String remark) {
        // 有关个人认证的属性全部固定如下

        if(pageInfoDisSwitcher.isClose()){
            // A closed switcher overrides the caller's flag and turns off escaping for every field
            // below.
            htmlEscape = false;
        }
        final JsonBuilder jb = new JsonBuilder();
        jb.append("id", id);
        jb.append("idstr", idstr);
        jb.append("object_type", object_type);
        jb.append("class", 1);
        // screen_name is escaped as it is, while description, url, domain and remark first go
        // through toValidString, so a null becomes an empty string.
        jb.append("screen_name", htmlEscape ? Util.toEscChar(screen_name) : screen_name);
        jb.append("name", htmlEscape ? Util.toEscChar(screen_name) : screen_name);
        jb.append("country", "");
        jb.append("province", "");
        jb.append("city", "");
        jb.append("location", "");
        jb.append("description", htmlEscape ? Util.toEscChar(toValidString(description)) : toValidString(description));
        jb.append("url", htmlEscape ? Util.toEscChar(toValidString(url)) : toValidString(url));
        jb.append("profile_image_url", avatar);
        jb.append("cover_image", "");
        jb.append("cover_image_phone", "");
        // profile_url repeats url with no null replacement or escaping, and avatar feeds three
        // image fields unchanged.
        jb.append("profile_url", url);
        jb.append("domain", htmlEscape ? Util.toEscChar(toValidString(domain)) : toValidString(domain));
        jb.append("weihao", weihao);
        jb.append("gender", "");
        jb.append("followers_count",0);
        jb.append("friends_count",0);
        jb.append("statuses_count",0);
        jb.append("favourites_count",0);
        jb.append("created_at", created_at);
        jb.append("following", following);
        jb.append("allow_all_act_msg", false);
        jb.append("geo_enabled", false);
        jb.append("verified", false);
        jb.append("verified_type", -1);
        jb.append("remark", htmlEscape ? Util.toEscChar(toValidString(remark)) : toValidString(remark));
        // When trimming, a non-null status is replaced by status_id 0. Otherwise a non-empty
        // status is spliced in as raw JSON, so it must already hold valid JSON text.
        if (trimStatus) {
            if (status != null)
                jb.append("status_id", 0);
        } else {
            if (status != null && !status.isEmpty())
                jb.appendJsonValue("status", status);
        }
        jb.append("ptype", ptype);
        jb.append("allow_all_comment", false);
        jb.append("avatar_large", avatar);
        jb.append("avatar_hd", avatar);
        jb.append("verified_reason", "");
        jb.append("verified_trade", "");
        jb.append("verified_reason_url", "");
        jb.append("verified_source", "");
        jb.append("verified_source_url", "");
        jb.append("follow_me", follow_me);
        jb.append("online_status", online_status);
        jb.append("bi_followers_count", 0);
        //保持默认简体中文
        jb.append("lang", lang);
        jb.append("star", 0);
        jb.append("mbtype", 0);
        jb.append("mbrank", 0);
        jb.append("block_word", 0);
        jb.append("block_app", 0);
        return jb.flip();
    }

    /**
     * Turns null into the empty string, so neither appending nor escaping receives a null.
     */
    private static final String toValidString(String src) {
        return src == null ? "" : src;
    }
}
