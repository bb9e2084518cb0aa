/*
 * Robolectric tests of DatabaseHelper on the application context. setUp stores one cabinet, two
 * drawers in it, two files in drawer d1, a tag on f1 and a tag with an empty file id. Each test
 * then checks upserts by id, listing by tag and by the UNTAG pseudo-tag, per-tag counts,
 * apostrophes in values, search, temporary tags, download-status lists and bulk removal against
 * that data.
 */
package com.quavavan.mobi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.objects.TagsList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The stored title has a "Quavavan_" prefix, which the database reads back without, as the
        // c2 check shows ("Quavavan_Work" becomes "Work").
        Cabinet cabinet = new Cabinet("c1", "Quavavan_Home");
        cabinet.setEmail("owner@gmail.com");
        db.addCabinet(cabinet);
        // Both drawers belong to c1, which gives the cabinet its member count of 2.
        db.addDrawer(drawer("d1", "Owner", "owner@gmail.com"));
        db.addDrawer(drawer("d2", "Member", "member@gmail.com"));
        // f2 is created a day after f1, and getFilesList returns f2 first.
        db.addFiles(file("f1", "Invoice March", "2016-03-01 10:00:00"));
        db.addFiles(file("f2", "Receipt", "2016-03-02 10:00:00"));
        db.addTags(tag("t1", "bills", "f1"));
        // A tag with an empty file id is attached to no file, yet it still shows in getTagList and
        // is what getTemporaryTagKey finds.
        db.addTags(tag("tmp7", "travel", ""));
    }

    private static Drawer drawer(String id, String name, String email) {
        Drawer drawer = new Drawer(id, name);
        drawer.setEmail(email);
        drawer.setCabinetId("c1");
        return drawer;
    }

    /**
     * Every test file sits in cabinet c1, drawer d1, as a PNG.
     */
    private static Files file(String id, String title, String created) {
        Files file = new Files();
        file.setId(id);
        file.setTitle(title);
        file.setCreatedDate(created);
        file.setCabinetId("c1");
        file.setDrawerId("d1");
        file.setMimeType(Files.MIME_TYPE_PNG);
        return file;
    }

    private static Tags tag(String key, String value, String fileId) {
        Tags tag = new Tags();
        tag.setKey(key);
        tag.setValue(value);
        tag.setFileId(fileId);
        tag.setCabinetId("c1");
        tag.setDrawerId("d1");
        return tag;
    }

    @Test
    public void cabinetsAndDrawersAreUpsertedByIdAndCounted() {
        // Re-adding ids c1 and d2 replaces their rows, so there is still one cabinet, and the new
        // names are read back.
        Cabinet renamed = new Cabinet("c1", "Family");
        renamed.setEmail("owner@gmail.com");
        db.addCabinet(renamed);
        db.addDrawer(drawer("d2", "Member Renamed", "member@gmail.com"));

        List<Cabinet> cabinets = db.getCabinetList();
        assertEquals(1, cabinets.size());
        assertEquals("Family", cabinets.get(0).getTitle());
        assertEquals(2, cabinets.get(0).getMemberCount());
        assertEquals("Member Renamed", db.getDrawerById("d2").getName());

        db.addCabinet(new Cabinet("c2", "Quavavan_Work"));
        assertEquals("Work", db.getCabinetById("c2").getTitle());
    }

    @Test
    public void filesAreListedByTagUntagAndCountedPerTag() {
        // Re-adding f1 with a new title replaces the row, so d1 still lists two files.
        db.addFiles(file("f1", "Invoice April", "2016-03-01 10:00:00"));

        List<Files> all = db.getFilesList("c1", "d1");
        assertEquals(2, all.size());
        assertEquals("f2", all.get(0).getId());
        assertEquals("Invoice April", db.getFilesById("f1").getTitle());

        List<Files> bills = db.getFilesList("c1", "d1", "bills", "Owner");
        assertEquals(1, bills.size());
        assertEquals("f1", bills.get(0).getId());
        // UNTAG lists the files that carry no tag, here only f2.
        List<Files> untagged = db.getFilesList("c1", "d1", "UNTAG", "Owner");
        assertEquals(1, untagged.size());
        assertEquals("f2", untagged.get(0).getId());

        // Counts come back as strings, with bills first and UNTAG last.
        List<TagsList> counts = db.getTagListWithCount("c1", "d1", "Owner");
        assertEquals("bills", counts.get(0).getTag());
        assertEquals("1", counts.get(0).getCount());
        assertEquals("UNTAG", counts.get(counts.size() - 1).getTag());
        // travel is listed although no file carries it, and UNTAG always comes last.
        assertEquals("[bills, travel, UNTAG]", db.getTagList("c1", "d1").toString());

        // Without cabinet and drawer: each file once, with its own drawer's name
        List<Files> everywhere = db.getFilesList(null, null);
        assertEquals(2, everywhere.size());
        assertEquals("Owner", everywhere.get(0).getDrawerName());
        // Both files are in d1, so each one carries the name Owner.
        assertEquals("Owner", everywhere.get(1).getDrawerName());
    }

    @Test
    public void tagsWithAnApostropheAreStoredListedAndCounted() {
        // The apostrophe checks that storing, lookup, filtering and counting all handle a quote
        // inside a value.
        db.addTags(tag("t3", "Mom's", "f2"));

        assertEquals("Mom's", db.getTagsCommaSeparated("f2"));
        assertTrue(db.isTagAdded("f2", "Mom's"));
        assertEquals("t3", db.getTagKey(db.getFilesById("f2"), "Mom's"));
        assertEquals("f2", db.getFilesList("c1", "d1", "Mom's", "Owner").get(0).getId());
        List<TagsList> counts = db.getTagListWithCount("c1", "d1", "Owner");
        assertEquals("Mom's", counts.get(0).getTag());
        assertEquals("1", counts.get(0).getCount());
    }

    @Test
    public void aCallEndingOnTheScreenLeavesABackgroundTasksCallWorking() {
        android.database.sqlite.SQLiteDatabase inUse = db.getWritableDatabase(); // a tag being stored on a worker thread
        db.getTagList("c1", "d1"); // the list redrawing meanwhile, which closes its database at the end
        // One row from the older handle shows it was still open after getTagList had finished.
        assertEquals(1, inUse.rawQuery("SELECT 1", null).getCount());
    }

    @Test
    public void temporaryTagsAreFoundRenamedAndRemovedByKey() {
        assertEquals("tmp7", db.getTemporaryTagKey("travel", "c1", "d1"));
        // bills is attached to a file, so no temporary key is found and the empty string comes
        // back.
        assertEquals("", db.getTemporaryTagKey("bills", "c1", "d1"));

        // Rename and removal both go by key. After removal the list falls back to bills and UNTAG.
        db.renameTagByKey("c1", "d1", "tmp7", "trips");
        assertTrue(db.isTagAvailable("c1", "d1", "Owner", "trips"));
        db.removeTagByKey("c1", "d1", "tmp7");
        assertEquals("[bills, UNTAG]", db.getTagList("c1", "d1").toString());
    }

    @Test
    public void searchMatchesTitleOrTagWithinTheCabinet() {
        // The match ignores case: "receipt" finds the title "Receipt".
        assertEquals(1, db.searchFilesList("receipt", "c1").size()); // untagged, found by its title
        db.addTags(tag("t2", "receipts", "f2"));

        assertEquals(1, db.searchFilesList("invoice", "c1").size());
        List<Files> byTag = db.searchFilesList("receipt", "c1");
        // f2 matches by both title and tag, yet it is returned only once.
        assertEquals(1, byTag.size());
        assertEquals("f2", byTag.get(0).getId());
        assertEquals(0, db.searchFilesList("invoice", "c9").size());
        // An empty query with no cabinet returns both files.
        assertEquals(2, db.searchFilesList("", null).size());
    }

    @Test
    public void offlineAndDownloadListsFollowIdAndStatus() {
        // The only file whose id starts with "Offline" is the one getOfflineFilesList returns.
        db.addFileWithImage(file("Offline20160301", "Scan", "2016-03-03 10:00:00"));
        db.updateFileDownloadStatus("f2", Files.DOWNLOAD_COMPLETE);

        List<Files> offline = db.getOfflineFilesList();
        assertEquals(1, offline.size());
        assertEquals("Offline20160301", offline.get(0).getId());

        List<Files> pending = db.getDownloadFilesList();
        // Of the three files, f2 is marked complete, so the other two remain pending.
        assertEquals(2, pending.size());
        assertEquals(Files.DOWNLOAD_COMPLETE, db.getFilesByKey("f2").getAllowDownload());

        db.removeAllFiles("c9", null); // another cabinet's files only
        assertEquals(3, db.getFilesList("c1", "d1").size());
        // removeAll empties the cabinets and the files alike.
        db.removeAll();
        assertEquals(0, db.getCabinetList().size());
        assertEquals(0, db.getDownloadFilesList().size());
    }
}
