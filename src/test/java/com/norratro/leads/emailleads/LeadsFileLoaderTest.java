/*
 * Robolectric tests of LeadsFileLoader. createCVUrl builds a form-encoded query on a base URL, and
 * loadInBackground writes the signed-in event's leads to a CSV file whose header and row layout
 * are checked. The insert helper writes provider rows directly from name and value pairs.
 */
package com.norratro.leads.emailleads;

import static com.norratro.leads.TestSupport.activate;
import static com.norratro.leads.TestSupport.addDictionary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.norratro.leads.TestSupport;
import com.norratro.leads.database.MyContentProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeadsFileLoaderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @ClassRule
    public static final ExternalResource SERVER = TestSupport.server();

    @Test
    public void cvUrlAddsQuestionMarkOnlyWhenMissingAndEncodesParameters() {
        // Parameters come out in the order ver, EAC, RID, DIN, SBID, Lang, email, even though the
        // email argument comes before the language. The space becomes + and @ becomes %40.
        final String expected = "http://cv.example/view?ver=1.1.23&EAC=1234&RID=9001&DIN=3&SBID=1001&Lang=0"
                + "&email=a+b%40example.com";
        assertEquals(expected, LeadsFileLoader.createCVUrl("http://cv.example/view", "1234", "9001", "3", "1001",
                "a b@example.com", "0"));
        // A base that already ends in ? gets no second one, so the URL comes out the same.
        assertEquals(expected, LeadsFileLoader.createCVUrl("http://cv.example/view?", "1234", "9001", "3", "1001",
                "a b@example.com", "0"));
    }

    /**
     * Takes alternating names and values and stores every value as a string. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private void insert(Uri uri, Object... namesAndValues) {
        final ContentValues values = new ContentValues();
        for (int n = 0; n < namesAndValues.length; n += 2) {
            values.put((String) namesAndValues[n], String.valueOf(namesAndValues[n + 1]));
        }
        mContext.getContentResolver().insert(uri, values);
    }

    @Test
    public void exportQuotesValuesNamesFollowUpColumnsAndLeavesOutDeletedLeads() throws Exception {
        activate("1234");
        addDictionary(mContext, "jobTitle", "Job \"Title\"", "followup3", "Third");
        insert(MyContentProvider.Uris.FOLLOWUP_CODES, "_id", 0, "name", "Call back");
        insert(MyContentProvider.Uris.FOLLOWUP_CODES, "_id", 1, "name", "Send \"brochure\"");
        // Code 7 is expected to label no column.
        insert(MyContentProvider.Uris.FOLLOWUP_CODES, "_id", 7, "name", "Not a column");
        insert(MyContentProvider.Uris.LEADS, "serverId", 1001, "note", "He said \"hi\"", "followup1", 1);
        // This deleted lead is expected to be missing from the file.
        insert(MyContentProvider.Uris.LEADS, "serverId", 1002, "note", "gone", "is_deleted", 1);

        final Uri file = new LeadsFileLoader(mContext).loadInBackground();
        final List<String> lines = Files.readAllLines(new File(file.getPath()).toPath());
        // Five lines means four lines of event data and headers plus one lead row, so 1002 was
        // left out.
        assertEquals(5, lines.size());
        // With no dictionary entry for its label, the device-number line prints null before the
        // number 3.
        assertEquals("null,3", lines.get(2));
        final String headers = lines.get(3);
        // Untranslated labels print as null, and the translated one keeps its quotes unescaped in
        // the header.
        assertTrue(headers, headers.startsWith("null,null,null,null,null,Job \"Title\",null,"));
        // The follow-up headers come from codes 0 and 1, then the dictionary's followup3, then
        // five unnamed columns.
        assertTrue(headers, headers.endsWith(",Call back,Send \"brochure\",Third,null,null,null,null,null,"));
        // Row values are quoted with inner quotes doubled, followup1 appears as "1", and every
        // field, the last one too, is followed by a comma.
        assertTrue(lines.get(4), lines.get(4).endsWith(",\"1\",\"\",\"\",\"\",\"\",\"\",\"He said \"\"hi\"\"\",\"\","));
    }
}
