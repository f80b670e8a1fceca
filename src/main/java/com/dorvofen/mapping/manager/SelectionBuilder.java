/*
 * Collects WHERE clauses and their positional arguments in call order, then passes both to
 * SQLiteDatabase.query; the table must be set before query.
 */
package com.dorvofen.mapping.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a SQL selection from clauses (joined with AND) and their arguments, then queries a
 * table with it.
 */
class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * Each clause is parenthesised so that an OR inside it can't bind across the AND joins:
     * where("a=? OR b=?", "1", "2") then where("c=?", "3") gives (a=? OR b=?) AND (c=?) with args
     * [1, 2, 3].
     */
    SelectionBuilder where(String clause, String... args) {
        // An empty clause is dropped along with its args, keeping placeholders and arguments
        // aligned.
        if (TextUtils.isEmpty(clause)) {
            return this;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append('(').append(clause).append(')');
        if (args != null) {
            selectionArgs.addAll(Arrays.asList(args));
        }
        return this;
    }

    Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        // With no clauses the selection is an empty string, which queries every row.
        return db.query(table, projection, selection.toString(),
                selectionArgs.toArray(new String[0]), null, null, orderBy);
    }
}
