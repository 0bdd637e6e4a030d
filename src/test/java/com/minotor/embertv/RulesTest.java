package com.minotor.embertv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the panels rest on, grouped by the class that holds them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static Set<String> set(String... values) { return new HashSet<>(Arrays.asList(values)); }

    @Test
    public void accountRules() {
        assertEquals("Ana María", AccountManagementRules.username("  Ana \t María "));
        try { AccountManagementRules.username("ana/maria"); fail(); } catch (IllegalArgumentException expected) {}
        assertTrue(AccountManagementRules.validPassword("123456"));
        assertFalse(AccountManagementRules.validPassword("12345"));
        assertFalse(AccountManagementRules.validPassword("x".repeat(129)));
        assertEquals(120, AccountManagementRules.months(" 120 "));
        for (String bad : new String[] {"121", "1.5"}) {
            try { AccountManagementRules.months(bad); fail(bad); } catch (IllegalArgumentException expected) {}
        }
        assertEquals("Canal Uno", AccountManagementRules.text("\u202eCanal\n\u0007 Uno "));
        assertEquals("/api/manage/accounts/ana%20admin%40x", AccountManagementRules.accountPath("ana admin@x"));
        assertTrue(AccountManagementRules.allows(set("DO"), "do"));
        assertTrue(AccountManagementRules.allows(set("*"), ""));
        assertFalse(AccountManagementRules.allows(set("DO"), ""));
        assertTrue(AccountManagementRules.channelEligible(true, false, true, set("DO"), set(), "DO", "a"));
        assertFalse(AccountManagementRules.channelEligible(true, false, true, set("DO"), set("a"), "DO", "a"));
        assertFalse(AccountManagementRules.channelEligible(true, true, true, set("*"), set(), "DO", "a"));
        assertFalse(AccountManagementRules.channelEligible(true, false, false, set("*"), set(), "DO", "a"));
        assertTrue(AccountManagementRules.editable("owner", "boss", "admin", "ana", "boss"));
        assertFalse(AccountManagementRules.editable("owner", "boss", "owner", "other", null));
        assertFalse(AccountManagementRules.editable("admin", "ana", "admin", "ana", "boss"));
        assertTrue(AccountManagementRules.editable("admin", "ana", "viewer", "luis", "ana"));
        assertFalse(AccountManagementRules.editable("admin", "ana", "viewer", "marta", "boss"));
        assertFalse(AccountManagementRules.editable("viewer", "luis", "viewer", "marta", "luis"));
    }

    @Test
    public void supportRules() {
        assertTrue(SupportRules.canViewStreamStatus("owner"));
        assertFalse(SupportRules.canViewStreamStatus("admin"));
        assertTrue(SupportRules.ticketId("bot-report_1.a"));
        assertFalse(SupportRules.ticketId("../x"));
        assertTrue(SupportRules.text("line\n\tnext", 10, false));
        assertFalse(SupportRules.text("", 10, false));
        assertTrue(SupportRules.text("", 10, true));
        assertTrue(SupportRules.text("😀😀", 2, false));
        assertFalse(SupportRules.text("😀😀😀", 2, false));
        assertFalse(SupportRules.rating(0));
        assertTrue(SupportRules.rating(5));
        assertTrue(SupportRules.canDeleteReport("owner", "stream-health", true, true));
        assertFalse(SupportRules.canDeleteReport("owner", "", true, true));
        assertFalse(SupportRules.canDeleteReport("admin", "stream-health", true, true));
        assertFalse(SupportRules.canDeleteReport("owner", "stream-health", false, true));
    }

    @Test
    public void streamStatusRules() {
        assertEquals("down", StreamStatusRules.status(" DOWN "));
        assertEquals("unknown", StreamStatusRules.status("flaky"));
        assertEquals(200, StreamStatusRules.visibleText("a".repeat(300)).length());
    }

    @Test
    public void serviceAppsOpenTheStoreWhenNoAppIsInstalled() {
        assertArrayEquals(new String[] {"com.hulu.plus", "com.hulu.livingroomplus"}, ServiceAppPolicy.packages("Hulu", false));
        assertEquals(0, ServiceAppPolicy.packages("Netflix", true).length);
        assertEquals("https://play.google.com/store/apps/details?id=com.disney.disneyplus", ServiceAppPolicy.storeWebsite("DisneyPlus", false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, NativeServiceApps.open(activity, "Other", true));
    }

    @Test
    public void profilesPersistCountSignInsAndBindPhotos() throws Exception {
        AppTest.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        TvProfiles profiles = TvProfiles.get(context);
        assertEquals(0, profiles.active().length());
        int before = profiles.generation();
        String first = profiles.signIn("https://a.example", "ana", "owner", "t".repeat(43));
        String again = profiles.signIn("https://a.example", "ana", "owner", "u".repeat(43));
        assertEquals(first, again);
        assertTrue(first.matches("[a-f0-9]{32}"));
        String second = profiles.signIn("https://b.example", "ana", "viewer", "v".repeat(43));
        assertNotEquals(profiles.photoBinding(first), profiles.photoBinding(second));
        assertTrue(profiles.photoBinding(first).matches("[a-f0-9]{64}"));
        assertEquals("", profiles.photoBinding("missing"));
        profiles.updateAppearance(first, "sol", "ocean");
        try { profiles.updateAppearance("missing", "sol", "ocean"); fail(); } catch (Exception expected) {}
        profiles.activate(first);
        assertEquals("ocean", profiles.appearance().getString("themeId"));
        profiles.signOut();
        assertEquals(before + 5, profiles.generation());
        JSONArray list = profiles.list();
        JSONObject saved = list.getJSONObject(0);
        assertTrue(saved.getBoolean("active"));
        assertFalse(saved.getBoolean("hasSession"));
        assertFalse(saved.has("token"));
        assertTrue(list.getJSONObject(1).getBoolean("hasSession"));
        assertTrue(context.getSharedPreferences("ember_session", Context.MODE_PRIVATE).getString("profiles", "").contains("b.example"));
        profiles.remove(first);
        assertEquals(0, profiles.active().length());
        for (int i = 0; i < 9; i++) profiles.signIn("https://c.example", "user" + i, "viewer", "w".repeat(43));
        try { profiles.signIn("https://c.example", "eleventh", "viewer", "w".repeat(43)); fail(); } catch (Exception expected) {}
    }
}
