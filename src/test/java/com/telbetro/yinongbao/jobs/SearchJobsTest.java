/*
 * Drives the search screen end to end under Robolectric against Backend. setUp starts Backend,
 * resets the process through TestProcess and stores the agreement flag before any activity is
 * built; tearDown lets pending work settle before stopping Backend. The search test opens
 * SearchActivity through open with a type extra, types and clicks with QuestionJobsTest helpers,
 * and follows the started intent into the result screen and then into a detail screen. data strips
 * a HeaderViewListAdapter wrapper so that counts and rows cover only the list's own items.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.business.ExhibitionCompanyActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.activity.pest.PestDetailActivity;
import com.telbetro.yinongbao.activity.pest.PestTypeActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.activity.search.SearchBusinessActivity;
import com.telbetro.yinongbao.activity.search.SearchExpertActivity;
import com.telbetro.yinongbao.activity.search.SearchHospitalActivity;
import com.telbetro.yinongbao.activity.search.SearchKnowledgeActivity;
import com.telbetro.yinongbao.activity.search.SearchMessageActivity;
import com.telbetro.yinongbao.activity.video.VideoDesActivity;
import com.telbetro.yinongbao.activity.video.VideoTypeActivity;
import com.telbetro.yinongbao.helper.SPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Search, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        // Stores the same "agree" value that ShellJobsTest shows the agreement dialog writing on
        // accept, so screens run as after the user agreed.
        new SPreferences(RuntimeEnvironment.getApplication()).updateSp("agree", "ok");
    }

    @After
    public void tearDown() throws Exception {
        TestProcess.settle();
        Backend.stop();
    }

    /** An empty search is refused; each kind of search lists only the items with the word, in
     *  the screen of its kind, and its first item opens its detail. */
    @Test
    public void search() throws Exception {
        // A query of two spaces must count as empty: a toast appears, no activity is started, and
        // the search screen stays open.
        Activity s = open(SearchActivity.FROM_KNOWLEDGE);
        QuestionJobsTest.type(s, R.id.edit_header_title, "  ");
        QuestionJobsTest.click(s, R.id.img_search);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertNull(QuestionJobsTest.next(s));
        assertFalse(s.isFinishing());

        // type, word, result screen, its list, the view a user taps (0: the row), detail
        Object[][] kinds = {
                {SearchActivity.FROM_KNOWLEDGE, "番茄", SearchKnowledgeActivity.class, R.id.list_search_result, R.id.rela_ada_kno, KnowledgeDetailActivity.class},
                {SearchActivity.FROM_EXPERT, "王", SearchExpertActivity.class, R.id.list_search_result, 0, ExperDetailActivity.class},
                {SearchActivity.FROM_HOSPITAL, "西湖", SearchHospitalActivity.class, R.id.list_search_result, 0, HospitalDetailActivity.class},
                {SearchActivity.FROM_BUSINESS, "种苗", SearchBusinessActivity.class, R.id.list_search_result, 0, ExhibitionCompanyActivity.class},
                {SearchActivity.FROM_MESSAGE, "稻", SearchMessageActivity.class, R.id.list_search_result, 0, MessageDetailActivity.class},
                {SearchActivity.FROM_PEST, "番茄", PestTypeActivity.class, R.id.gridview, 0, PestDetailActivity.class},
                {SearchActivity.FROM_VIDEO, "番茄", VideoTypeActivity.class, R.id.gridview, 0, VideoDesActivity.class}};
        // Each row of kinds is one full pass: a fresh search screen of that type, a search, the
        // result screen, a check of every row and a tap on the first row.
        for (Object[] k : kinds) {
            s = open((Integer) k[0]);
            QuestionJobsTest.type(s, R.id.edit_header_title, (String) k[1]);
            QuestionJobsTest.click(s, R.id.img_search);
            // A search that is accepted closes the search screen, unlike the blank one above.
            assertTrue(s.isFinishing());
            Activity r = Start.launch(QuestionJobsTest.next(s));
            assertEquals(k[2], r.getClass());
            AdapterView<?> list = r.findViewById((Integer) k[3]);
            // Results load asynchronously, so the loop waits until the unwrapped adapter holds at
            // least one item; the class name in the message tells which kind failed.
            assertTrue(k[2] + "", QuestionJobsTest.until(() -> data(list).getCount() > 0));
            // Every loaded item, not only the visible ones, is inflated fresh and must show the
            // search word in its texts.
            for (int i = 0; i < data(list).getCount(); i++)
                assertTrue(k[2] + " " + i, Start.texts(data(list).getView(i, null, list)).contains((String) k[1]));
            // getView with a null convertView inflates a new row, so any click listeners it has
            // are set by the adapter itself.
            View row = data(list).getView(0, null, list);
            // The knowledge row handles taps on its inner rela_ada_kno view; for the rest
            // performItemClick goes through the list's item listener and returns false when there
            // is none, and then the row's own click is tried.
            if ((Integer) k[4] != 0) row.findViewById((Integer) k[4]).performClick();
            else if (!list.performItemClick(row, 0, 0)) row.performClick();
            Intent d = QuestionJobsTest.next(r);
            // The detail screen must be the expected class and must be given extras, such as the
            // item's id.
            assertEquals(((Class<?>) k[5]).getName(), d.getComponent().getClassName());
            assertFalse(d.getExtras().isEmpty());
        }
    }

    /**
     * setup runs create, start and resume, so the screen is ready for typing; type selects which
     * kind of search is made.
     */
    static Activity open(int type) {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("type", type)).setup().get();
    }

    /** the list's own items, without its footer */
    static Adapter data(AdapterView<?> v) {
        Adapter a = v.getAdapter();
        // List screens with a footer wrap their adapter in HeaderViewListAdapter, whose count
        // would include the footer; unwrapping keeps data(list).getView(0, ...) on the first real
        // item.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }
}
