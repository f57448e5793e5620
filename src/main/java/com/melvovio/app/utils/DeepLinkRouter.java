package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

@SuppressWarnings("unused")
public class DeepLinkRouter {


    public static class DeepLink {
        private String launcherId;
        private String detailId;
        private String path;
        private Navigator.NavigationTarget target;

        /**
         * The same normalization as resolveDeepLink is applied. Only launcherId and detailId are
         * kept on the object, and both are lowercase because the whole path is lowercased.
         */
        public DeepLink(Context context, String path) {
            if(path.startsWith("path:")) {
                path = path.substring(5);
            }

            if(path.startsWith("/") && path.length() > 1) {
                path = path.substring(1);
            }

            if(path.startsWith("loopdevents://")){
                path = path.replace("loopdevents://","");
            }

            // Lowercasing happens before the prefix checks, so keys such as "LauncherId:" still
            // match.
            this.path = path.toLowerCase();
            String[] segments = DeepLinkRouter.splitPath(this.path);

            for (String segment : segments) {
                if (segment.startsWith("accesscode:")) {
                    String accessCode = segment.replace("accesscode:", "");
                } else if (segment.startsWith("launcherid:")) {
                    this.launcherId = segment.replace("launcherid:", "");
                } else if (segment.startsWith("groupid:")) {
                    String groupId = segment.replace("groupid:", "");
                } else if (segment.startsWith("detailid:")) {
                    this.detailId = segment.replace("detailid:", "");
                } else if (segment.contains(":")) {
                    // this is key value pair but not on for what we are looking
                    // skipping
                } else {
                    // this is the tab id
                    String tab = segment;
                }
            }

            // The target is resolved from the already normalized path. Running the normalization
            // again is harmless because every step leaves a normalized path as it is.
            target = DeepLinkRouter.resolveDeepLink(context, this.path);
        }

        public String getDetailId() {
            return this.detailId;
        }

        public String getLauncherId() {
            return this.launcherId;
        }

        public Navigator.NavigationTarget getTarget() {
            return this.target;
        }

    }

    public static Navigator.NavigationTarget resolveDeepLink(Context context, String deeplink)
    {
        if(context == null || deeplink == null) {
            return null;
        }

        // The helper instance is obtained first so that the static getFirstRow calls below have a
        // database to use.
        DatabaseHelper.getInstance(context);

        String path = deeplink;

        // The order of the strips matters: the "path:" prefix first, then one leading slash, then
        // the scheme. A path that is only "/" is kept as is.
        if(path.startsWith("path:")) {
            path = path.substring(5);
        }

        if (path.startsWith("/") && path.length() > 1) {
            path = path.substring(1);
        }

        if(path.startsWith("loopdevents://")){
            path = path.replace("loopdevents://","");
        }
        path = path.toLowerCase();
        // Segments are split on "/", for example "launcherid:12/detailid:5". Unknown "key:value"
        // segments are ignored, and any segment without a colon is taken as the tab.
        String[] segments = DeepLinkRouter.splitPath(path);

        String accessCode = null;
        String launcherId = null;
        String groupId = null;
        String detailId = null;
        String tab = null;

        for (String segment : segments) {
            if (segment.startsWith("accesscode:")) {
                accessCode = segment.replace("accesscode:", "");
            } else if (segment.startsWith("launcherid:")) {
                launcherId = segment.replace("launcherid:", "");
            } else if (segment.startsWith("groupid:")) {
                groupId = segment.replace("groupid:", "");
            } else if (segment.startsWith("detailid:")) {
                detailId = segment.replace("detailid:", "");
            } else if (segment.contains(":")) {
                // this is key value pair but not on for what we are looking
                // skipping
            } else {
                // this is the tab id
                tab = segment;
            }
        }

        // An access code wins over every other key. A launcher with no group and no detail opens
        // the launcher itself, and detail is checked before group. Everything else gives null.
        if(accessCode != null) {
            Intent intent = new Intent(context, LoopdAccessCodeActivity.class);
            intent.putExtra("accessCode", accessCode);
            return new Navigator.NavigationTarget(intent, LoopdAccessCodeActivity.class.getCanonicalName(), null);

        }else if(launcherId != null && accessCode == null && groupId == null && detailId == null && tab == null) {
            return ActionBarTitles.resolveLauncherTarget(context, launcherId);
        }else if(launcherId != null && detailId != null) {
            return resolveDetailLink(context, launcherId, detailId);
        }else if(launcherId != null && groupId != null) {
            return resolveGroupLink(context, launcherId, groupId);
        }else if(launcherId != null && tab != null) {
            Navigator.NavigationTarget nav = ActionBarTitles.resolveLauncherTarget(context, launcherId);

            if(nav != null) {
                nav.intent.putExtra("tab", tab);
                return nav;
            }
        }

        return null;
    }

    /**
     * Only module types 54, 2 and 15 produce a target; any other type gives null. For 2 and 15 the
     * group's name replaces the localized categories title when the group has one.
     */
    private static Navigator.NavigationTarget resolveGroupLink(Context context, String launcherId, String groupId) {

        DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "id", launcherId);

        String moduleTypeId = launcher.getTextOrDefault("moduletypeid", "");

        Intent intent = new Intent();
        String title = LocalizationUtil.getStringFromDb("exhibitor_action_categories");

        String detailPage = null;

        if(moduleTypeId.equals("54")) {
            intent.putExtra("eventid", launcher.getText("eventid"));
            intent.putExtra("groupid", groupId);
            detailPage = Navigator.module54GroupClassName;
        }

        if(moduleTypeId.equals("2") || moduleTypeId.equals("15")) {
            DataRecord groupRec =
                    DatabaseHelper.getFirstRow("groups", "id", groupId);

            title = groupRec.getTextOrDefault("name", title);

            intent.putExtra("type", "parentid");
            intent.putExtra("typeid", groupId);
            intent.putExtra("eventid", launcher.getText("eventid"));

            detailPage = Navigator.parentGroupListClassName;
        }

        if(detailPage == null) {
            return null;
        }

        return new Navigator.NavigationTarget(intent, detailPage, title);
    }

    /**
     * Empty ids give null, and so does any module type not listed below. The detail id is always
     * passed as the "id" extra.
     */
    private static Navigator.NavigationTarget resolveDetailLink(Context context, String launcherId, String detailId) {

        if(launcherId.equals("") || detailId.equals("")) {
            return null;
        }

        DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "id", launcherId);

        String moduleTypeId = launcher.getTextOrDefault("moduletypeid", "");

        Intent intent = new Intent();

        intent.putExtra("id", detailId);

        String title = LocalizationUtil.getStringFromDb("exhibitor_title_detail");

        String detailPage = null;

        if(moduleTypeId.equals("1")) {
            detailPage = Navigator.module1DetailClassName;
            intent.putExtra("showDataFromDB", true);
        } else if(moduleTypeId.equals("2")) {
            detailPage = Navigator.module2DetailClassName;
        } else if(moduleTypeId.equals("10")) {
            detailPage = Navigator.sessionDetailClassName;
        } else if(moduleTypeId.equals("14")) {
            detailPage = Navigator.attendeesClassName;
        } else if(moduleTypeId.equals("15")) {
            detailPage = Navigator.exhibitorsClassName;
        } else if(moduleTypeId.equals("19")) {
            detailPage = Navigator.module19DetailClassName;
        } else if(moduleTypeId.equals("21")) {
            if(launcher.hasValue("eventid")) {
                detailPage = Navigator.eventDetailClassName;
            } else {
                detailPage = Navigator.appLevelDetailClassName;
            }

        } else if(moduleTypeId.equals("24")) {
            detailPage = Navigator.exhibitorsClassName;
        } else if(moduleTypeId.equals("25")) {
            detailPage = Navigator.exhibitorsClassName;
        } else if(moduleTypeId.equals("26")) {
            detailPage = Navigator.eventDetailClassName;
        } else if(moduleTypeId.equals("27")) {
            detailPage = Navigator.exhibitorsClassName;
        } else if(moduleTypeId.equals("30")) {
            detailPage = Navigator.eventDetailClassName;
        } else if(moduleTypeId.equals("31")) {
            detailPage = Navigator.appLevelDetailClassName;
        } else if(moduleTypeId.equals("40")) {
            detailPage = Navigator.module40DetailClassName;
        } else if((moduleTypeId.equals("50") && DatabaseHelper.countRowsWhere("launchers", "moduletypeid", "48") == 0)
                || moduleTypeId.equals("51") || moduleTypeId.equals("52")) {
            detailPage = Navigator.exhibitorsClassName;
        } else if(moduleTypeId.equals("54")) {
            detailPage = Navigator.module54DetailClassName;
        } else if("103".equals(moduleTypeId)) {
            intent.putExtra("eventid", launcher.getText("eventid"));
            intent.putExtra("KEY_EXTRA_DATA", detailId);
            detailPage = Navigator.activityFeedClassName;
        } else if("95".equals(moduleTypeId)) {
            intent.putExtra("eventid", launcher.getText("eventid"));
            detailPage = Navigator.sessionDetailClassName;
        } else if("102".equals(moduleTypeId)) {
            if(!StringUtil.isNullOrBlank(detailId)) {
                intent.putExtra("questionid", detailId);
                intent.putExtra("eventid", EventManager.getInstance().getEventId());

                // The first comma-separated entry of reg_roles is used as the role. It falls back
                // to the attendee role when there is no user or the entry is blank.
                String registrantRole = AskQuestionStrings.attendeeRole;

                DataRecord record = SessionStore.getCurrentUser(context);

                if(record != null && record.hasValue("id")) {
                    String roles = record.getText("reg_roles");

                    if(!StringUtil.isNullOrBlank(roles)) {
                        String[] role = roles.split(",");
                        if(role != null)
                            registrantRole = role[0];

                        if(StringUtil.isNullOrBlank(registrantRole))
                            registrantRole = AskQuestionStrings.attendeeRole;
                    }
                }

                intent.putExtra("registrant_role", registrantRole);
                detailPage = Navigator.askQuestionClassName;
            }
        } else if("107".equals(moduleTypeId)) {
            if (!StringUtil.isNullOrBlank(detailId)) {
                intent.putExtra("id", detailId);
                intent.putExtra("isFromAgenda", true);
                intent.putExtra("myagenda", "0");
                // Type 107 switches the title to the session detail label.
                title = LocalizationUtil.getStringFromDb("session_title_detail");
                detailPage = Navigator.sessionDetailClassName;
            }
        }

        if(detailPage == null) {
            return null;
        }

        return new Navigator.NavigationTarget(intent, detailPage, title);
    }

    public static String withTokenA(String path) {
        return path + "LDU5jZ0=";
    }

    public static String withTokenB(String path) {
        return path + "g4REtLVkc4PQo=";
    }

    private static String[] splitPath(String path) {
        return path.split("/");
    }

    /**
     * Unlike resolveDeepLink, nothing is lowercased here, so only the exact "launcherId:" prefix
     * matches. The path must also be a single segment.
     */
    public static String extractLauncherId(String path){
        if(path.startsWith("/") && path.length() > 1) {
            path = path.substring(1);
        }
        String[] segments = DeepLinkRouter.splitPath(path);
        if(path.contains(":") && segments.length < 2 && segments.length>0) {
            if(segments[0].startsWith("launcherId:")){
                return segments[0].replace("launcherId:", "");
            }
        }
        return null;
    }

    /**
     * This uses the same case-sensitive, single-segment rule as extractLauncherId.
     */
    public static boolean isLauncherLink(String path){
        if(path.startsWith("/") && path.length() > 1) {
            path = path.substring(1);
        }
        String[] segments = DeepLinkRouter.splitPath(path);
        if(path.contains(":") && segments.length < 2 && segments.length>0) {
            if(segments[0].startsWith("launcherId:")){
                return true;
            }
        }
        return false;
    }
}
