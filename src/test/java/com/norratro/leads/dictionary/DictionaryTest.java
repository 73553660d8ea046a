/*
 * Robolectric tests of Dictionary against the class-rule server. init downloads the language list
 * and dictionaries and reports through its startup callback, query loads keys for a callback, and
 * blockingTranslate reads one language synchronously. Callbacks arrive asynchronously, so each
 * test records their names in mCalls and waits on the list's size.
 */
package com.norratro.leads.dictionary;

import static com.norratro.leads.TestSupport.addDictionary;
import static com.norratro.leads.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.norratro.leads.TestSupport;
import com.norratro.leads.database.MyContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> mCalls = new ArrayList<>();

    @ClassRule
    public static final ExternalResource SERVER = TestSupport.server();

    @Test
    public void initDownloadsLanguagesAndDeletesThoseWithoutDictionary() throws Exception {
        final Dictionary.DictionaryStartupCallback callback = new Dictionary.DictionaryStartupCallback() {
            @Override
            public void onDictionaryUpdated() {
                mCalls.add("updated");
            }

            @Override
            public void onDictionaryStartUp() {
                mCalls.add("startUp");
            }
        };
        Dictionary.init(mContext, callback);
        waitUntil(() -> mCalls.size() == 2);
        // onDictionaryUpdated is expected before onDictionaryStartUp, and each exactly once.
        assertEquals(List.of("updated", "startUp"), mCalls);

        final List<String> languages = new ArrayList<>();
        try (Cursor cursor = mContext.getContentResolver().query(MyContentProvider.Uris.LANGUAGES,
                new String[]{"id"}, null, null, "id")) {
            while (cursor.moveToNext()) {
                languages.add(cursor.getString(0));
            }
        }
        // The server has no dictionary for language 2
        assertEquals(List.of("0", "1"), languages);
        // After init, language 1's dictionary is stored and translates country to Pays.
        assertEquals("Pays", Dictionary.blockingTranslate(mContext, new String[]{"country"}, "1").get("country"));
    }

    @Test
    public void queryReportsFailureWhenNoKeyIsFound() throws Exception {
        addDictionary(mContext, "ok", "OK");
        final Dictionary.DictionaryQueryCallback callback = new Dictionary.DictionaryQueryCallback() {
            @Override
            public void onDictionaryLoaded(HashMap<String, String> dictionary) {
                mCalls.add("loaded " + dictionary);
            }

            @Override
            public void onDictionaryLoadFailed() {
                mCalls.add("failed");
            }
        };
        // With one of the two keys found, the callback gets a map holding only the found key.
        Dictionary.query(mContext, callback, "ok", "missing");
        waitUntil(() -> mCalls.size() == 1);
        // With no key found, onDictionaryLoadFailed is called instead of passing an empty map.
        Dictionary.query(mContext, callback, "missing");
        waitUntil(() -> mCalls.size() == 2);
        assertEquals(List.of("loaded {ok=OK}", "failed"), mCalls);
        // blockingTranslate with language "1" gives null for ok, so the entry added above is not
        // returned for that language.
        assertNull(Dictionary.blockingTranslate(mContext, new String[]{"ok"}, "1").get("ok"));
    }
}
