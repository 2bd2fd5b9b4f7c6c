/*
 * Robolectric tests of the companion plug-in's static file helpers, called with the test
 * application as context. The helpers answer existence and removal checks with the strings "true"
 * and "false", and the tests expect a missing file to read back as empty text.
 */
package com.meldelix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class companionapppluginTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void writeReadCheckAndRemoveASharedFile() {
        // The check mark makes the round trip cover text beyond ASCII.
        companionappplugin.WriteFileToSharedContext(application, "save.txt", "level=4 ✓");

        assertEquals("level=4 ✓", companionappplugin.ReadFileFromSharedContext(application, "save.txt"));
        assertEquals("true", companionappplugin.DoesSharedFileExist(application, "save.txt"));
        assertEquals("true", companionappplugin.RemoveSharedFile(application, "save.txt"));
        assertEquals("false", companionappplugin.DoesSharedFileExist(application, "save.txt"));
        // A second removal of the same file answers "false".
        assertEquals("false", companionappplugin.RemoveSharedFile(application, "save.txt"));

        // 300 repeats of a 10-character piece give 3000 characters, checking that long text comes
        // back whole.
        String longSave = "level=4 ✓;".repeat(300);
        companionappplugin.WriteFileToSharedContext(application, "long.txt", longSave);
        assertEquals(longSave, companionappplugin.ReadFileFromSharedContext(application, "long.txt"));
    }

    @Test
    public void readingAMissingOrEmptyFileGivesEmptyText() {
        assertEquals("", companionappplugin.ReadFileFromSharedContext(application, "missing.txt"));

        // Writing empty text still creates the file, which then reads back as empty.
        companionappplugin.WriteFileToSharedContext(application, "empty.txt", "");
        assertEquals("true", companionappplugin.DoesSharedFileExist(application, "empty.txt"));
        assertEquals("", companionappplugin.ReadFileFromSharedContext(application, "empty.txt"));
    }
}
