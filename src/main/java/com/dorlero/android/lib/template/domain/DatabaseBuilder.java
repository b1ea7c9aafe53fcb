package com.dorlero.android.lib.template.domain;

import android.content.Context;
import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;

import java.util.HashSet;
import java.util.Set;

/**
 * Brings the tables of the app's database in line with the DAOs: missing tables are created and
 * missing columns are added, so stored rows are kept.
 */
public class DatabaseBuilder {
    private final Context mContext;

    public DatabaseBuilder(final Context context) {
        mContext = context;
    }

    public void syncStructure() {
        // Connecting creates every table that does not exist yet.
        final DatabaseManager databaseManager = new DatabaseManager(mContext);
        final Database db = databaseManager.getDaoSession().getDatabase();

        for (AbstractDao<?, ?> dao : databaseManager.getDaoSession().getAllDaos()) {
            final Set<String> columns = new HashSet<>();
            final Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + dao.getTablename() + "\")", null);
            try {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")).toUpperCase());
                }
            } finally {
                cursor.close();
            }

            for (Property property : dao.getProperties()) {
                if (columns.contains(property.columnName.toUpperCase())) continue;

                db.execSQL("ALTER TABLE \"" + dao.getTablename() + "\" ADD COLUMN \"" + property.columnName + "\" " + columnType(property));
            }
        }

        databaseManager.close();
    }

    private static String columnType(final Property property) {
        final Class<?> type = property.type;
        if (type == String.class) return "TEXT";
        // Primitive columns are NOT NULL, so an added one needs a default for the existing rows.
        if (type.isPrimitive()) return "INTEGER NOT NULL DEFAULT 0";
        return "INTEGER";
    }
}
