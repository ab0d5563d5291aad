/*
 * Robolectric tests for the label store singleton: each test clears its state, writes JSON label
 * files into the app's private file storage, then checks the strings the handler returns for known
 * and unknown keys.
 */
package com.galtevex.weyiandroid.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WeyiUIElementHandlerTest
{
    private Context context;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // The handler is one shared instance, so the labels loaded by one test are reset before
        // the next test runs.
        WeyiUIElementHandler.getInstance().resetAllInfo();
    }

    private void write(String name, String text) throws Exception
    {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void labelFileIsReadAndTheCompanyFileOverridesIt() throws Exception
    {
        write("en.json", "{\"home_page_1\":\"Sign in\",\"home_page_2\":\"Register\"}");
        // A file named "Company" plus the label file's name holds overrides: home_page_2 is
        // expected as "Join us", while home_page_1, absent there, keeps "Sign in".
        write("Companyen.json", "{\"home_page_2\":\"Join us\"}");

        WeyiUIElementHandler handler = WeyiUIElementHandler.getInstance();
        handler.loadFromFileName(context, "en.json");

        assertEquals("Sign in", handler.stringForKey("home_page_1"));
        assertEquals("Join us", handler.stringForKey("home_page_2"));
        // A key found in neither file is expected to give the placeholder "* * *".
        assertEquals("* * *", handler.stringForKey("no_such_key"));
    }

    @Test
    public void firstStartSeedsTheLabelFileFromTheBundledAsset()
    {
        WeyiUIElementHandler handler = WeyiUIElementHandler.getInstance();
        handler.loadFromFileName(context, "en.json");
        assertTrue(handler.isJSONEmpty());

        // the asset was written out as en.json, which the next load reads
        handler.loadFromFileName(context, "en.json");
        // Only checks that the key resolves to something other than the placeholder, so it holds
        // whatever text the asset carries.
        assertNotEquals("* * *", handler.stringForKey("home_page_1"));
    }
}
