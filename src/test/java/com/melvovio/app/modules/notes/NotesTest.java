package com.melvovio.app.modules.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.Device;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Notes (issue 24): the notes tile, its list and the note editor. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void loadEvent() throws Exception {
        backend = AgendaSeed.start();
        backend.put("launchers", new JSONObject("{id: 2121, eventid: 1001, moduletypeid: 35, title: Notes, icon: n.png}"));
        device = new Device(System.out);
        AgendaSeed.loadEvent();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private Fragment screen() {
        return ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    /** From the notes tile to the editor of a new note. */
    private void openEditor() {
        AgendaSeed.openTile(device, "2121");
        device.runUntil("the empty list", () -> screen() instanceof NoteListFragment
                && device.findText("empty_label_nothing_found") != null);
        device.tapMenu(987);
        device.runUntil("the editor", () -> screen() instanceof NoteEditFragment);
    }

    @Test
    public void aWrittenNoteIsSavedAndTheListShowsIt() {
        openEditor();
        ((EditText) device.top().findViewById(R.id.editText)).setText("Keynote ideas");
        ((EditText) device.top().findViewById(R.id.editText_note)).setText("Ask about hybrid teams");
        device.tapMenu(989);

        device.runUntil("the note in the list", () -> screen() instanceof NoteListFragment
                && device.findText("Keynote ideas") != null);
        assertEquals("Ask about hybrid teams", DatabaseHelper.getFirstRow("note", "title", "Keynote ideas").getText("text"));
        assertEquals(AgendaSeed.EVENT, DatabaseHelper.getFirstRow("note", "title", "Keynote ideas").getText("eventid"));
    }

    @Test
    public void anEmptyNoteIsNotSavedAndTheEditorStays() {
        openEditor();
        ((EditText) device.top().findViewById(R.id.editText_note)).setText("   ");
        device.tapMenu(989);

        assertTrue(screen() instanceof NoteEditFragment);
        assertEquals(0, DatabaseHelper.countRows("note"));
    }
}
