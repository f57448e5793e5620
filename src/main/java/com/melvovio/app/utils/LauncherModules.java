package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.HashMap;

public class LauncherModules {

    public static String NEWS = "news";
    public static String MEETING_REQUEST = "meetingrequest";
	public static String EXHIBITORS = "exhibitors";
	public static String SPONSORS = "sponsors";
	public static String SPEAKERS = "speakers";
	public static String CATALOG = "catalog";
	public static String NOTES = "notes";
	public static String CHECKIN = "checkin";
	public static String MY_PROFILE = "myprofile";
	public static String ATTENDEES = "attendees";
    public static String SESSIONS = "sessions";
    public static String PLACES = "places";

    /**
     * Built once when the class loads, so the sessions entry reflects whichever event is current
     * at that moment; callers that need it fresh go through addSessionsModuleId.
     */
    public static HashMap<String, String> moduleTypeIds = new HashMap<String, String>() {
        {
            put(NEWS, "1");
            put(EXHIBITORS, "2");
            put(ATTENDEES, "14");
            put(CATALOG, "15");
            put(SPONSORS, "19");
            put(NOTES, "35");
            put(SPEAKERS, "40");
            put(PLACES, "54");
            put(MY_PROFILE, "90");
            put(CHECKIN, "93");
            put(MEETING_REQUEST, "95");
            // A sessions launcher of type 107 wins over 10; 10 is only the fallback when the
            // current event has no 107 launcher.
            if (hasLauncherInCurrentEvent("107")){
                put(SESSIONS, "107");
            }else {
                put(SESSIONS, "10");
            }

        }
    };

    public static DataRecord getLauncher(String moduleTypeId, String eventId) {
        // The event id is concatenated into the where clause, while the module type id is passed
        // as the compared value.
        return DatabaseHelper.getFirstRow("launchers", "eventid == '" + eventId + "' AND moduletypeid", moduleTypeId);
    }

    /**
     * "session" is put twice, so the later "107" replaces "10" and this map always resolves
     * "session" to 107.
     */
    private static HashMap<String, String> legacyModuleIds = new HashMap<String, String>() {{
        put("newsitem", "1");
        put("exhibitor", "2");
        put("session", "10");
        put("attendees", "14");
        put("catalog", "15");
        put("sponsor", "19");
        put("event", "21");
        put("speaker", "40");
        put("place", "54");
        put("session", "107");
    }};

    /**
     * @deprecated Use {@link LauncherModules#getLauncher} {@link LauncherModules#moduleTypeIds} instead
     */
    @Deprecated
    public static String getLauncherIdFromLegacyName(String moduleName, String eventId){
        // A name missing from the map passes null as the module type id; a missing launcher yields
        // an empty string.
        return getLauncher(legacyModuleIds.get(moduleName), eventId).getTextOrDefault("id", "");
    }


	public static String getLauncherTitle(String moduleTypeId, String eventId) {
		return getLauncher(moduleTypeId, eventId).getTextOrDefault("title", "");
	}

    public static String getLauncherTitleById(String launcherId, String eventId) {
        return DatabaseHelper.getFirstRow("launchers", "eventid == '" + eventId + "' AND id", launcherId).getTextOrDefault("title", "");
    }

    /**
     * @deprecated Use {@link LauncherModules#getLauncherTitle} {@link LauncherModules#moduleTypeIds} instead
     */
    @Deprecated
    public static String getLauncherTitleFromLegacyName(String moduleName, String eventId) {
        // Looks the name up in moduleTypeIds, not legacyModuleIds, so only the current module
        // names resolve here.
        return getLauncherTitle(moduleTypeIds.get(moduleName), eventId);
    }

    public static boolean isSocialShareEnabled(String launcherId, String eventId) {
        if (StringUtil.isNullOrBlank(launcherId) || StringUtil.isNullOrBlank(eventId)) {
            return false;
        }

        // The first argument is matched against moduletypeid, so callers pass a module type id
        // here despite the parameter name.
        DataRecord launcher = DatabaseHelper.getFirstRowArgs("launchers",
                "moduletypeid =? AND eventid =?",
                new String[]{ launcherId, eventId });

        // Sharing needs both a launcher row with an id and at least one socialshare row pointing
        // at that launcher.
        return launcher != null && launcher.hasValue("id") &&
                DatabaseHelper.countQueryArgs("socialshare",
                        "eventid =? AND launcherid =?",
                        new String[]{ eventId, launcher.getText("id") }) > 0;
    }

    /**
     * @deprecated Use {@link LauncherModules#getLauncherIdByModuleType} {@link LauncherModules#moduleTypeIds} instead
     */
    @Deprecated
    public static String getLauncherIdFromModuleKey(String moduleName, String eventId) {
        // Rewrites the shared sessions entry in place before the lookup, so it follows the event
        // that is current now.
        addSessionsModuleId(moduleTypeIds);
        return getLauncher(moduleTypeIds.get(moduleName), eventId).getTextOrDefault("id", "");
    }

    /**
     * @return The ID of the launcher with a specific moduletypeid set for the given event
     */
    public static String getLauncherIdByModuleType(String moduleTypeId, String eventId){
        return getLauncher(moduleTypeId, eventId).getTextOrDefault("id", "");
    }

    public static boolean hasLauncher(String moduleTypeId, String eventId) {
        return DatabaseHelper.countRowsWhere("launchers", "eventid == '" + eventId + "' AND moduletypeid", moduleTypeId) > 0;
    }

    /**
     * @deprecated Use {@link LauncherModules#hasLauncherInCurrentEvent} {@link LauncherModules#moduleTypeIds} instead
     */
    @Deprecated
    public static boolean hasModuleForCurrentEvent(String moduleName){
        return hasModuleType(moduleName, EventManager.getInstance().getEventId());
    }
    /**
     * Returns true if a launcher with a specific moduletypeid has been set for the current event
     */
    public static boolean hasLauncherInCurrentEvent(String moduleTypeId) {
        return hasLauncher(moduleTypeId, EventManager.getInstance().getEventId());
    }

    /**
     * Check if there are notes existing.
     * @param moduleTypeId The moduletypeid of the launcher the notes have to be found for
     * @return True if there exists at least 1 note under the question launcher
     */
    public static boolean hasNotesForModule(String moduleTypeId){
        //This method will return false if there is no notes module or if there are no notes under the question module
        return hasLauncherInCurrentEvent("35") &&
            DatabaseHelper.countRowsWhere("notes", "launcherid", getLauncherIdByModuleType(moduleTypeId, EventManager.getInstance().getEventId())) != 0;
    }
    
    /**
     * A meeting event is one whose launchers include the meeting request module.
     */
    public static boolean isMeetingEvent(String eventId) {
        return hasLauncher(moduleTypeIds.get(MEETING_REQUEST), eventId);
    }

    /**
     * Whether the items of the named module can go into the conference bag: the event has both the
     * module's launcher and the conference bag's (type 43).
     */
    public static boolean isAttachmentEnabled(String moduleName, String eventId) {
        return hasLauncher(moduleTypeIds.get(moduleName), eventId) && hasLauncher("43", eventId);
    }

    /**
     * True when the current event's launcher of the named module is set invisible ("visible" is
     * "0"); a missing launcher or value counts as visible.
     */
    public static boolean isHidden(String moduleName) {
        return getLauncher(moduleTypeIds.get(moduleName), EventManager.getInstance().getEventId())
                .getTextOrDefault("visible", "1").equals("0");
    }

    public static boolean isOfflineAttendeesEnabled(String eventId) {
        DataRecord attendeessettings = DatabaseHelper.getFirstRow("attendeessettings", "eventid", eventId);


        // A missing setting means offline attendees are off.
        if (!attendeessettings.hasValue("offlineattendees"))
            return false;
        // The value "1" turns the feature on and any other stored value turns it off.
        return attendeessettings.getTextOrDefault("offlineattendees", "1").equals("1");
    }

    /**
     * Legacy module handling.
     *
     * @deprecated Use {@link LauncherModules#moduleTypeIds} only
     */
    @Deprecated
    public static boolean hasModuleType(String moduleName, String eventId) {
        // Refreshes the sessions entry of moduleTypeIds in place before reading it, so later
        // readers also see the updated value.
        return DatabaseHelper.countRowsWhere("launchers", "eventid == '" + eventId + "' AND moduletypeid", addSessionsModuleId(moduleTypeIds).get(moduleName)) > 0;
    }

	public static boolean isSupportedModuleType(String moduleTypeId) {
        return "101".equals(moduleTypeId)
                || "93".equals(moduleTypeId) // checkin
                || "35".equals(moduleTypeId) // notes
                || "100".equals(moduleTypeId)
                || "92".equals(moduleTypeId)
                || "91".equals(moduleTypeId);
	}

	/**
	 * Prefixing with "" turns the id into a string, so a null id becomes the text "null".
	 */
	public static String getDefaultLauncherPath() {
        return DeepLinkRouter.withTokenB("" + LauncherResolver.getDefaultLauncherId());
	}

	public static String getCurrentLauncherPath() {
		return DeepLinkRouter.withTokenA("" + LauncherResolver.getCurrentLauncherId());
	}

    /**
     * Sets the sessions module type id depending on which sessions launcher exists for the current event.
     * @param map The moduleTypes map
     * @return The correct moduleTypes map
     */
    public static HashMap<String, String> addSessionsModuleId(HashMap map){
        // Uses the current event, not any event id passed to the caller, and mutates the map given
        // in.
        if (hasLauncherInCurrentEvent("107")){
            map.put("sessions", "107");
        }else {
            map.put("sessions", "10");
        }
        return map;
    }
}
