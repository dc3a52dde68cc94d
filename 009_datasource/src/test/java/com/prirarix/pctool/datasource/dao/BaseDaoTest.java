package com.prirarix.pctool.datasource.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.beetl.sql.core.BeetlSQLException;
import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.engine.PageQuery;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BaseDao against a fresh H2 file made by the real BeetlSQLConfig (database.properties, RsaUtils,
 * MyJdbcConnectionPool); user.dir points the ${workspace} of the URL at a temp dir.
 */
class BaseDaoTest {

    @TempDir
    static Path workDir;

    static SQLManager sqlManager;

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Note extends BaseEntity {
        private String title;
        private Integer hits;
    }

    static class NoteDao extends BaseDao<Note> {
    }

    @BeforeAll
    static void setUp() {
        System.setProperty("user.dir", workDir.toString());
        sqlManager = BeetlSQLConfig.config();
        sqlManager.executeUpdate("create table note (id varchar(32) primary key, title varchar(100), hits int)", null);
    }

    private static NoteDao dao() {
        NoteDao dao = new NoteDao();
        dao.sqlManager = sqlManager;
        return dao;
    }

    private static Note note(String title, int hits) {
        Note note = new Note();
        note.setTitle(title);
        note.setHits(hits);
        return note;
    }

    @Test
    void crudOnTheWorkspaceDatabaseFile() {
        assertTrue(Files.exists(workDir.resolve("workspace/public/db/pctool.mv.db")));
        NoteDao dao = dao();
        Note note = note("first", 1);
        dao.insert(note);
        // the id comes from the "SnowflakeIdStr" generator that BaseEntity names
        assertNotNull(note.getId());

        assertEquals("first", dao.getById(note.getId()).getTitle());
        note.setHits(5);
        dao.updateById(note);
        assertEquals(5, dao.unique(note.getId()).getHits());

        dao.deleteById(note.getId());
        assertNull(dao.getById(note.getId()));
    }

    @Test
    void batchInsertAndTemplateBatchUpdateCommit() throws Exception {
        NoteDao dao = dao();
        List<Note> notes = Arrays.asList(note("b1", 1), note("b2", 2), note("b3", 3));
        assertEquals(3, dao.insertBatchReturnCount(notes));
        List<String> ids = notes.stream().map(BaseEntity::getId).collect(Collectors.toList());
        assertEquals(3, dao.listByIds(ids).size());
        // pages are 1-based and start at the first row (btsql-ext.properties OFFSET_START_ZERO for H2Style)
        PageQuery<Note> second = dao.createLambdaQuery().andLike(Note::getTitle, "b%").orderBy("title").page(2, 2);
        assertEquals(3, second.getTotalRow());
        assertEquals(Collections.singletonList("b3"), second.getList().stream().map(Note::getTitle).collect(Collectors.toList()));

        // updateBatch writes only the non-null fields: titles stay, hits change
        List<Note> changes = ids.stream().map(id -> {
            Note change = new Note();
            change.setId(id);
            change.setHits(9);
            return change;
        }).collect(Collectors.toList());
        assertEquals(3, dao.updateBatch(changes));
        assertEquals(Arrays.asList("b1", "b2", "b3"), dao.listByIds(ids).stream()
                .filter(n -> n.getHits() == 9).map(Note::getTitle).sorted().collect(Collectors.toList()));
    }

    @Test
    void aBatchInsertThatHitsATakenIdIsUndoneAndTheNextBatchIsSaved() throws Exception {
        NoteDao dao = dao();
        Note saved = note("saved", 1);
        dao.insert(saved);
        Note taken = note("taken", 2);
        taken.setId(saved.getId());
        Note first = note("first of a failed batch", 3);
        Note second = note("first of another failed batch", 4);
        assertThrows(BeetlSQLException.class, () -> dao.insertBatch(Arrays.asList(first, taken)));
        assertThrows(BeetlSQLException.class, () -> dao.insertBatch(Arrays.asList(second, taken), true));
        assertNull(dao.getById(first.getId()));
        assertNull(dao.getById(second.getId()));

        Note next = note("next", 5);
        dao.insertBatch(Collections.singletonList(next));
        // another thread sees only what was committed
        assertEquals("next", CompletableFuture.supplyAsync(() -> dao.getById(next.getId())).get().getTitle());
    }

    @Test
    void aBatchUpdateThatFailsIsUndoneAndTheNextBatchIsSaved() throws Exception {
        NoteDao dao = dao();
        List<Note> notes = Arrays.asList(note("u1", 1), note("u2", 2));
        dao.insertBatch(notes);
        notes.get(0).setHits(8);
        // longer than the title column
        notes.get(1).setTitle("u".repeat(101));
        assertThrows(BeetlSQLException.class, () -> dao.updateBatch(notes));
        assertEquals(1, dao.getById(notes.get(0).getId()).getHits());

        notes.get(1).setTitle("u2");
        assertEquals(2, dao.updateBatch(notes));
        assertEquals(8, CompletableFuture.supplyAsync(() -> dao.getById(notes.get(0).getId())).get().getHits());
    }

    @Test
    void anEqualityWithANullValueMatchesTheRowsWhereTheColumnIsNull() {
        // a guest's user id, a preference not set yet: the rows saved with that null value
        NoteDao dao = dao();
        Note untitled = note(null, 7);
        dao.insert(untitled);
        dao.insert(note("titled", 7));
        assertEquals(Collections.singletonList(untitled.getId()), dao.createLambdaQuery().andEq(Note::getTitle, null)
                .andEq(Note::getHits, 7).select().stream().map(Note::getId).collect(Collectors.toList()));
    }
}
