package com.melvovio.app.modules.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.Navigator;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** News and social feeds (issue 18): the news tile, its twitter channel and the news detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void loadEvent() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile("src/test/resources/seed/feed.json");
        device = new Device(System.out);
        AgendaSeed.loadEvent();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void tileListsTheNewsNewestFirstAndARowOpensTheDetail() {
        Activity news = AgendaSeed.openTile(device, "2401");
        device.runUntil("the news", () -> texts(page(news, NewsFragment2.class)).contains("Doors open at eight"));
        List<String> shown = texts(page(news, NewsFragment2.class));
        assertTrue(shown.toString(), shown.indexOf("Keynote moved to Hall B") < shown.indexOf("Doors open at eight"));
        assertFalse(shown.contains("See you at #worksummit"));
        assertTrue(backend.received("getNews/complete").stream().anyMatch(r -> "news".equals(r.param("type"))));

        device.tap(device.findText("Doors open at eight"));
        device.runUntil("the news detail", () -> device.top() != news);
        assertNotNull(device.screen(), device.findText("Registration opens at eight in the main hall."));
    }

    @Test
    public void theTwitterTabListsItsChannelsItemsAndOpensTheTweet() {
        Activity news = AgendaSeed.openTile(device, "2401");
        device.runUntil("the twitter tab", () -> device.findText("news_label_twitter") != null);
        device.runUntil("the tweets", () -> texts(page(news, NewsFragment.class)).contains("See you at #worksummit"));
        assertFalse(texts(page(news, NewsFragment.class)).contains("Doors open at eight"));
        assertTrue(backend.received("getNews/complete").stream().anyMatch(r -> "twitter".equals(r.param("type"))));

        device.tap(find(page(news, NewsFragment.class), "See you at #worksummit"));
        Intent tweet = device.openedOutside().get(0);
        assertEquals("https://twitter.com/worksummit/status/77", tweet.getDataString());
    }

    @Test
    public void withoutNewsTheListShowsNoContent() throws Exception {
        for (String id : new String[]{"2601", "2602", "2603"}) {
            backend.put("news", new JSONObject().put("id", id).put("eventid", "1002"));
        }
        Activity news = AgendaSeed.openTile(device, "2401");
        device.runUntil("the empty list", () -> texts(page(news, NewsFragment2.class)).contains("ask_a_question_label_content_unavailable"));
        assertFalse(texts(page(news, NewsFragment2.class)).contains("Doors open at eight"));
    }

    @Test
    public void aNewsLinkOpensTheStoredItem() {
        Activity news = AgendaSeed.openTile(device, "2401");
        device.runUntil("the news", () -> texts(page(news, NewsFragment2.class)).contains("Keynote moved to Hall B"));

        Navigator.NavigationTarget target = DeepLinkRouter.resolveDeepLink(news, "loopdevents://launcherid:2401/detailid:2602");
        Navigator.openActivity((FragmentActivity) news, target.intent, target.clazz, target.title);
        device.runUntil("the stored item", () -> device.findText("The opening keynote takes place in Hall B.") != null);
        assertNotNull(device.findText("Keynote moved to Hall B"));
    }

    /** The view of the tab page of the class. */
    private static View page(Activity activity, Class<? extends Fragment> type) {
        Fragment tabs = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page) && page.getView() != null) {
                return page.getView();
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, new ArrayList<>());
        return texts;
    }

    private static View find(View view, String text) {
        List<String> texts = new ArrayList<>();
        List<View> views = new ArrayList<>();
        collect(view, texts, views);
        return views.get(texts.indexOf(text));
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }
}
