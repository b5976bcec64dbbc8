/*
 * Maps plain Java objects to rows of an SQLite database on Android by reflection over their public
 * fields. Column names equal field names, and the table name defaults to the class's simple name.
 * Each field type registered in initStorableTypes has two routines, one copying a cursor column
 * into a field and one copying a field into ContentValues. rowToObject and objectToRow loop over
 * fields with them, and the get, insert, update and insert-or-update methods wrap those loops with
 * SQL text or ContentValues handed to DBAdapter. open creates and opens the database, turns
 * synchronous writes on and steps the schema up to getSupportedDbVersion, recording the version in
 * the Settings_key_value table; beginReading/beginWriting guard callers with a read-write lock,
 * while the data methods take no lock themselves.
 */
package org.renralor.android.flottainfo.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Subclasses call the protected mapping methods. A mapped class exposes its columns as public
 * fields, and the id-based methods read a public field named id and act on its value only when it
 * is int or long.
 */
public abstract class SqlObjectStorage {
    
    /**
     * Cache entry holding one class's public field names joined by commas, as used in a SELECT
     * list; its size is the string's length in characters, e.g. "id,name,km" reports 10.
     */
    private static class CachedAttributeList extends ObjectCache.CachedObject
    {
        public CachedAttributeList(String list)
        {
            super();
            this.attributeList = list;
        }
        
        public String attributeList = "";
        
        @Override
        public int getObjectSize()
        {
            return this.attributeList.length();
        }
    }
    
    /**
     * One pair of reflection routines per storable field type. setField copies column columnIndex
     * of the cursor's current row into field f of dest; getField puts f's value from object into
     * values under the field's name, which is also the column name.
     */
    private interface FieldOperations
    {
        void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException;
        void getField(Field f, Object object, ContentValues values) throws IllegalAccessException;
    }
    
    /**
     * Walks a query's cursor row by row and fills caller-supplied objects with the fields chosen
     * when it was made. The cursor stays open until close is called, so whoever gets the iterator
     * must close it; both getObjects methods do so themselves.
     */
    protected class TableIterator
    {
        private Cursor cursor;
        private Field[] fields;
        
        private TableIterator(Cursor cursor, Field[] fields)
        {
            this.cursor = cursor;
            this.fields = fields;
            // Positions on the first row so hasNext is meaningful at once; on an empty result the
            // cursor is already after the last row, so hasNext is false from the start.
            this.cursor.moveToFirst();
        }
        
        public boolean hasNext()
        {
            return !this.cursor.isAfterLast();
        }
        
        /**
         * Call this only while hasNext is true. It fills dest from the current row and only then
         * advances, so a row that fails to map is not stepped over here; getObjects steps over it.
         */
        public void next(Object dest) throws Exception
        {
            rowToObject(this.cursor, dest, this.fields);
            this.cursor.moveToNext();
        }
        
        /**
         * Needed once iteration ends, because nothing else releases the cursor.
         */
        public void close()
        {
            this.cursor.close();
        }
    }

    /**
     * Many threads can hold the read side at once, the write side only alone. Each
     * beginReading/beginWriting must be paired with endReading/endWriting on the same thread;
     * ReentrantReadWriteLock does not let a thread holding only the read lock move up to the write
     * lock, so calling beginWriting between beginReading and endReading blocks.
     */
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();
    
    /**
     * Kept together with dbName so open can fetch a new adapter after close has dropped the old
     * one.
     */
    Context context;
    
    String dbName;
    
    /**
     * Null after close or after open failed with an IOException; isOpened checks for null before
     * asking the adapter.
     */
    protected DBAdapter adapter = null;
    
    /**
     * Schema version last read from or written to the settings table by upgradeDbVersion; it is
     * reset to 1 at the start of each upgrade check.
     */
    private int current_db_version = 1;
    
    /**
     * Highest schema version this subclass handles; upgradeDbVersion runs steps up to and
     * including it.
     */
    protected abstract int getSupportedDbVersion();
    /**
     * Applies the changes that take the database to dbVersion from the version before it. It runs
     * inside a transaction that upgradeDbVersion opens and commits, and an exception from it ends
     * the upgrade.
     */
    protected abstract void upgradeDbToVersion(int dbVersion);
    
    /**
     * Keyed by Class.getName of the field type, so primitives and wrappers are separate entries,
     * e.g. "int" and "java.lang.Integer". A field whose type has no entry is skipped when values
     * are read or written.
     */
    private Map<String, FieldOperations> storableTypes = new HashMap<String, FieldOperations>();

    /**
     * Holds the comma-joined public field names per class name, so repeated whole-object SELECTs
     * skip walking the fields again.
     */
    private ObjectCache<String, CachedAttributeList> attributeListCache = new ObjectCache<String, CachedAttributeList>();

    /**
     * Gets an adapter but does not open the database; open, beginReading or beginWriting does
     * that. The type table is filled here so mapping works from the first call.
     */
    protected SqlObjectStorage(Context context, String dbName)
    {
        this.context = context;
        this.dbName = dbName;
        adapter = DBAdapter.getDBAdapterInstance(context, dbName);
        initStorableTypes();
        // CachedAttributeList reports its size as the list's character count, so entries are sized
        // in characters.
        attributeListCache.setMaxSize(4096);
    }

    protected DBAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * Reads the stored schema version from the settings table, treats a missing or unparsable
     * value as 1 and stores 1, then runs each newer upgrade step up to getSupportedDbVersion. open
     * calls it only after the database is open, since every step here runs statements.
     */
    private void upgradeDbVersion()
    {
        current_db_version = 1;
        String ver_str = getSettingsEntry("__dbVersion");
        // getSettingsEntry returns "" for a missing key, so this is the case with no __dbVersion
        // row yet; version 1 is written for it.
        if (ver_str.length() == 0)
        {
            putSettingsEntry("__dbVersion", Integer.toString(current_db_version));
        }
        // Parsing "" throws as well, so a missing entry also passes through the catch and 1 is
        // written again; a stored "3" sets the version to 3 and the loop starts at 4.
        try
        {
            current_db_version = Integer.parseInt(ver_str);
        } catch (Exception e)
        {
            current_db_version = 1;
            putSettingsEntry("__dbVersion", Integer.toString(current_db_version));
        }
        try
        {
            int supportedDbVer = getSupportedDbVersion();
            // Each step runs upgradeDbToVersion(i) and records i as the stored version inside one
            // transaction, so the version advances one step at a time. For example, stored 1 with
            // supported 3 runs step 2, then step 3. An exception rolls back the failed step and ends
            // the loop, and current_db_version keeps the last step that reached commitTransaction.
            for (int i = current_db_version+1; i <= supportedDbVer; i++)
            {
                beginTransaction();
                upgradeDbToVersion(i);
                putSettingsEntry("__dbVersion", Integer.toString(i));
                commitTransaction();
                current_db_version = i;
            }
        } catch (Exception e)
        {
            // rollbackTransaction ends a transaction only if one is active, so an exception raised
            // before beginTransaction, such as from getSupportedDbVersion, needs no separate
            // handling.
            e.printStackTrace();
            rollbackTransaction();
        }
    }
        
    private void initStorableTypes()
    {
        storableTypes.put(String.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                f.set(dest, cursor.getString(columnIndex));
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), (String) f.get(object));
            }
        });
        
        storableTypes.put(char.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                f.setChar(dest, (char) cursor.getShort(columnIndex));
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), (short) f.getChar(object));
            }
        });

        storableTypes.put(Character.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                // Checked first because getShort has no way to express NULL; the wrapper field
                // gets null instead of a number.
                if (cursor.isNull(columnIndex))
                {
                    f.set(dest, null);
                }
                else
                {
                    f.set(dest, new Character((char) cursor.getShort(columnIndex)));
                }
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                Character obj = (Character) f.get(object);
                if (obj == null)
                {
                    values.putNull(f.getName());
                }
                else
                {
                    char val = obj.charValue();
                    values.put(f.getName(), (short) val);
                }
            }
        });
        
        storableTypes.put(byte.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                // Narrowed back from short: a stored -5 reads as (byte) -5, while a value outside
                // -128..127 written by other code wraps, e.g. 200 becomes -56.
                f.setByte(dest, (byte) cursor.getShort(columnIndex));
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), (short) f.getByte(object));
            }
        });

        storableTypes.put(Byte.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                if (cursor.isNull(columnIndex))
                {
                    f.set(dest, null);
                }
                else
                {
                    f.set(dest, new Byte((byte) cursor.getShort(columnIndex)));
                }
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                Byte obj = (Byte) f.get(object);
                if (obj == null)
                {
                    values.putNull(f.getName());
                }
                else
                {
                    byte val = obj.byteValue();
                    values.put(f.getName(), (short) val);
                }
            }
        });
        
        storableTypes.put(short.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                f.setShort(dest, cursor.getShort(columnIndex));
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), f.getShort(object));
            }
        });

        storableTypes.put(Short.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                if (cursor.isNull(columnIndex))
                {
                    f.set(dest, null);
                }
                else
                {
                    f.set(dest, new Short(cursor.getShort(columnIndex)));
                }
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                Short obj = (Short) f.get(object);
                if (obj == null)
                {
                    values.putNull(f.getName());
                }
                else
                {
                    short val = obj.shortValue();
                    values.put(f.getName(), val);
                }
            }
        });

        storableTypes.put(int.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                f.setInt(dest, cursor.getInt(columnIndex));
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), f.getInt(object));
            }
        });

        storableTypes.put(Integer.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                if (cursor.isNull(columnIndex))
                {
                    f.set(dest, null);
                }
                else
                {
                    f.set(dest, cursor.getInt(columnIndex));
                }
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                Integer obj = (Integer) f.get(object);
                if (obj == null)
                {
                    values.putNull(f.getName());
                }
                else
                {
                    int val = obj.intValue();
                    values.put(f.getName(), val);
                }
            }
        });
        
        storableTypes.put(long.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                f.setLong(dest, cursor.getLong(columnIndex));
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), f.getLong(object));
            }
        });

        storableTypes.put(Long.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                if (cursor.isNull(columnIndex))
                {
                    f.set(dest, null);
                }
                else
                {
                    f.set(dest, cursor.getLong(columnIndex));
                }
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                Long obj = (Long) f.get(object);
                if (obj == null)
                {
                    values.putNull(f.getName());
                }
                else
                {
                    long val = obj.longValue();
                    values.put(f.getName(), val);
                }
            }
        });
        
        storableTypes.put(float.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                f.setFloat(dest, cursor.getFloat(columnIndex));
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), f.getFloat(object));
            }
        });

        storableTypes.put(Float.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                if (cursor.isNull(columnIndex))
                {
                    f.set(dest, null);
                }
                else
                {
                    f.set(dest, new Float(cursor.getFloat(columnIndex)));
                }
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                Float obj = (Float) f.get(object);
                if (obj == null)
                {
                    values.putNull(f.getName());
                }
                else
                {
                    float val = obj.floatValue();
                    values.put(f.getName(), val);
                }
            }
        });

        storableTypes.put(double.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                f.setDouble(dest, cursor.getDouble(columnIndex));
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), f.getDouble(object));
            }
        });

        storableTypes.put(Double.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                if (cursor.isNull(columnIndex))
                {
                    f.set(dest, null);
                }
                else
                {
                    f.set(dest, new Double(cursor.getDouble(columnIndex)));
                }
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                Double obj = (Double) f.get(object);
                if (obj == null)
                {
                    values.putNull(f.getName());
                }
                else
                {
                    double val = obj.doubleValue();
                    values.put(f.getName(), val);
                }
            }
        });
        
        storableTypes.put(boolean.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                // Any nonzero value, e.g. 2, reads as true.
                f.setBoolean(dest, cursor.getShort(columnIndex) != 0);
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                values.put(f.getName(), (short) (f.getBoolean(object) ? 1:0));
            }
        });

        storableTypes.put(Boolean.class.getName(), new FieldOperations()
        {
            @Override
            public void setField(Field f, Object dest, int columnIndex, Cursor cursor) throws IllegalAccessException
            {
                if (cursor.isNull(columnIndex))
                {
                    f.set(dest, null);
                }
                else
                {
                    f.set(dest, cursor.getShort(columnIndex) != 0);
                }
            }

            @Override
            public void getField(Field f, Object object, ContentValues values) throws IllegalAccessException
            {
                Boolean obj = (Boolean) f.get(object);
                if (obj == null)
                {
                    values.putNull(f.getName());
                }
                else
                {
                    boolean val = obj.booleanValue();
                    values.put(f.getName(), (short) (val ? 1:0));
                }
            }
        });
    }
    
    /**
     * Resolves column names to public fields of type, keeping the order of fieldNames;
     * Class.getField also finds inherited public fields. A name with no such field is dropped
     * without error, e.g. {"id","name","nope"} yields two fields, so the query then asks only for
     * id and name.
     */
    private Field[] getFields(Class type, String[] fieldNames)
    {
        List<Field> fieldList = new LinkedList<Field>();
        for (final String column : fieldNames)
        {
            Field f;
            try
            {
                f = type.getField(column);
            } catch (NoSuchFieldException e)
            {
                continue;
            }
            fieldList.add(f);
        }
        return fieldList.toArray(new Field[fieldList.size()]);
    }
    
    /**
     * Appends every public field name of type, comma-separated, and caches the string on the first
     * call. Its order can differ from a later getFields array, which does no harm because
     * rowToObject looks each column up by name.
     */
    private void getColumnList(Class type, StringBuilder dest)
    {
        CachedAttributeList list = attributeListCache.get(type.getName());
        String listStr;
        if (list == null)
        {
            Field[] fields = type.getFields();
            StringBuilder attrListBuilder = new StringBuilder();
            for (final Field f : fields)
            {
                if (attrListBuilder.length() > 0)
                {
                    attrListBuilder.append(",");
                }
                attrListBuilder.append(f.getName());
            }
            listStr = attrListBuilder.toString();
            attributeListCache.put(type.getName(), new CachedAttributeList(listStr));
        }
        else
        {
            listStr = list.attributeList;
        }
        dest.append(listStr);
    }

    /**
     * Same comma-joined form as above but for an explicit field list, and not cached because the
     * list varies per call.
     */
    private void getColumnList(Field[] fields, StringBuilder dest)
    {
        boolean notFirst = false;
        for (final Field f : fields)
        {
            if (notFirst)
            {
                dest.append(",");
            }
            notFirst = true;
            dest.append(f.getName());
        }
    }

    /**
     * Copies the current cursor row into dest field by field. Every field must name a column of
     * the result, since getColumnIndexOrThrow throws otherwise, and that lookup happens even for
     * field types with no routine, which are then left as they are. If a field fails partway
     * through, the fields set before it keep their new values.
     */
    private void rowToObject(Cursor cursor, Object dest, Field[] fields) throws IllegalAccessException, InstantiationException
    {
        for (final Field f : fields)
        {
            int columnIndex = cursor.getColumnIndexOrThrow(f.getName());
            FieldOperations operations = storableTypes.get(f.getType().getName());
            if (operations != null)
            {
                operations.setField(f, dest, columnIndex, cursor);
            }
        }
    }
    
    /**
     * Adds one ContentValues entry per field whose type has a routine, keyed by field name;
     * unsupported types add nothing. values is not cleared here, so the batch methods clear it
     * between objects.
     */
    protected void objectToRow(Object object, Field[] fields, ContentValues values) throws IllegalArgumentException, IllegalAccessException
    {
        for (final Field f : fields)
        {
            FieldOperations operations = storableTypes.get(f.getType().getName());
            if (operations != null)
            {
                operations.getField(f, object, values);
            }
        }
    }

    /**
     * Builds the SELECT text: the field names, or * when fields is null, then the table, then
     * whereClause and other_ext copied as given, so values belong in whereArgs bound to ?
     * placeholders. Table "Car", fields id and name, whereClause "id=?" and other_ext "ORDER BY
     * name" give "SELECT id,name FROM Car WHERE id=? ORDER BY name".
     */
    private String selectQueryBuilder(String tableName, Field[] fields, String whereClause, String other_ext)
    {
        StringBuilder query = new StringBuilder("SELECT ");
        if (fields == null)
        {
            query.append("*");
        }
        else
        {
            getColumnList(fields, query);
        }
        query.append(" FROM " + tableName);
        if (whereClause != null)
        {
            query.append(" WHERE " + whereClause);
        }
        if (other_ext != null)
        {
            query.append(" " + other_ext);
        }
        return query.toString();
    }

    /**
     * Same as above, but the column list is every public field of type, taken from the cache.
     */
    private String selectQueryBuilder(String tableName, Class type, String whereClause, String other_ext)
    {
        StringBuilder query = new StringBuilder("SELECT ");
        if (type == null)
        {
            query.append("*");
        }
        else
        {
            getColumnList(type, query);
        }
        query.append(" FROM " + tableName);
        if (whereClause != null)
        {
            query.append(" WHERE " + whereClause);
        }
        if (other_ext != null)
        {
            query.append(" " + other_ext);
        }
        return query.toString();
    }
    
    /**
     * Asks SQLite for the rowid of the latest successful insert on this connection, so it has to
     * run straight after the insert it belongs to; the insert methods call it only when generateId
     * is set.
     */
    protected long getLastNewId()
    {
        long id;
        Cursor cursor = adapter.getOpenedDatabase().rawQuery("SELECT last_insert_rowid()", null);
        cursor.moveToFirst();
        id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    /**
     * Fills dest from the first row matching whereClause, reading every public field of
     * castToType, or of dest's class when castToType is null; the table defaults to that type's
     * simple name. Later rows are ignored, so other_ext can carry an ORDER BY to pick the row.
     * Returns false when no row matches or mapping threw, including when dest is not an instance
     * of castToType and the reflective set fails.
     */
    protected boolean getObject(Object dest, String tableName, Class castToType, String whereClause, String[] whereArgs, String other_ext)
    {
        Class type = castToType;
        boolean result = false;
        if (type == null)
        {
            type = dest.getClass();
        }
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        String query = selectQueryBuilder(table, type, whereClause, other_ext);
        Cursor cursor = adapter.selectRecordsFromDB(query, whereArgs);
        // On an empty result moveToFirst leaves the cursor after the last row, which the check
        // below relies on.
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            try
            {
                rowToObject(cursor, dest, type.getFields());
                result = true;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Like the variant above but reads only the named columns, dropping names that aren't public
     * fields of dest's class; null columns reads all public fields. The SELECT list is built from
     * the same Field array rowToObject uses, so every requested column is present.
     */
    protected boolean getObject(Object dest, String tableName, String[] columns, String whereClause, String[] whereArgs, String other_ext)
    {
        Class type = dest.getClass();
        Field[] fields;
        boolean result = false;
        if (columns != null)
        {
            fields = getFields(type, columns);
        }
        else
        {
            fields = type.getFields();
        }
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        String query = selectQueryBuilder(table, fields, whereClause, other_ext);
        Cursor cursor = adapter.selectRecordsFromDB(query, whereArgs);
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            try
            {
                rowToObject(cursor, dest, fields);
                result = true;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        cursor.close();
        return result;
    }
    
    /**
     * Uses dest's own class for both the table name and the fields.
     */
    protected boolean getObject(Object dest, String whereClause, String[] whereArgs, String other_ext)
    {
        Class type = dest.getClass();
        return getObject(dest, type.getSimpleName(), type, whereClause, whereArgs, other_ext);
    }

    /**
     * Looks up one row by its id column, the id bound as a string parameter, e.g. 42 gives
     * whereArgs {"42"}.
     */
    protected boolean getObjectById(long id, Object dest, String tableName, Class castToType)
    {
        String[] args = new String[1];
        args[0] = Long.toString(id);
        return getObject(dest, tableName, castToType, "id=?", args, null);
    }

    /**
     * Same id lookup, reading only the named columns into dest.
     */
    protected boolean getObjectById(long id, Object dest, String tableName, String[] columns)
    {
        String[] args = new String[1];
        args[0] = Long.toString(id);
        return getObject(dest, tableName, columns, "id=?", args, null);
    }

    protected boolean getObjectById(long id, Object dest)
    {
        String[] args = new String[1];
        args[0] = Long.toString(id);
        Class type = dest.getClass();
        return getObject(dest, type.getSimpleName(), type, "id=?", args, null);
    }

    /**
     * Runs the query and returns an iterator without reading any row yet. With columns null it
     * selects every public field of type through the cached list; otherwise only the named ones
     * that exist as public fields. tableName null means the type's simple name, and the caller
     * must close the iterator.
     */
    protected TableIterator getObjectsIterator(String tableName, Class type, String[] columns, String whereClause, String[] whereArgs, String other_ext)
    {
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        Field[] fields;
        String query;
        if (columns == null)
        {
            fields = type.getFields();
            query = selectQueryBuilder(table, type, whereClause, other_ext);
        }
        else
        {
            fields = getFields(type, columns);
            query = selectQueryBuilder(table, fields, whereClause, other_ext);
        }
        Cursor cursor = adapter.selectRecordsFromDB(query, whereArgs);
        return new TableIterator(cursor, fields);
    }

    /**
     * Creates one object per row with type's no-argument constructor and returns them in row
     * order; a row that fails to map, or whose object can't be created, is left out. The loop also
     * stops when the thread's interrupt flag is set: Thread.interrupted clears that flag, and the
     * objects read so far are returned.
     */
    protected List<?> getObjects(Class<?> type, String whereClause, String[] whereArgs, String other_ext)
    {
        TableIterator iterator = getObjectsIterator(type.getSimpleName(), type, null, whereClause, whereArgs, other_ext);
        LinkedList<Object> result = new LinkedList<Object>();
        while (iterator.hasNext() && !Thread.interrupted())
        {
            try
            {
                Object obj = type.newInstance();
                iterator.next(obj);
                result.add(obj);
            } catch (Exception e)
            {
                e.printStackTrace();
                // steps over the row that failed, so the loop ends
                iterator.cursor.moveToNext();
            }
        }
        iterator.close();
        return result;
    }

    /**
     * Reads the fields of castToType but fills objects of newInstanceType, so the reflective set
     * only works when that is castToType or a subclass; the table defaults to newInstanceType's
     * simple name. Objects from reusedObjects are refilled first in list order, and new ones are
     * made only once they run out. With fewer rows than reused objects the extra ones are left
     * untouched and are not in the result, and a reused object whose row fails to map is dropped
     * from it too.
     */
    protected List<?> getObjects(String tableName, Class<?> castToType, String[] columns, Class newInstanceType, String whereClause, String[] whereArgs, String other_ext, List<Object> reusedObjects)
    {
        String table = tableName;
        if (table == null)
        {
            table = newInstanceType.getSimpleName();
        }
        Iterator<Object> reusedObjectsIterator = null;
        if (reusedObjects != null)
        {
            reusedObjectsIterator = reusedObjects.iterator();
        }
        TableIterator iterator = getObjectsIterator(table, castToType, columns, whereClause, whereArgs, other_ext);
        LinkedList<Object> result = new LinkedList<Object>();
        while (iterator.hasNext() && !Thread.interrupted())
        {
            try
            {
                Object obj;
                if (reusedObjectsIterator != null && reusedObjectsIterator.hasNext())
                {
                    obj = reusedObjectsIterator.next();
                }
                else
                {
                    obj = newInstanceType.newInstance();
                }
                iterator.next(obj);
                result.add(obj);
            } catch (Exception e)
            {
                e.printStackTrace();
                // steps over the row that failed, so the loop ends
                iterator.cursor.moveToNext();
            }
        }
        iterator.close();
        return result;
    }

    /**
     * Writes every public field of castToType, or of the object's class when null, as one new row,
     * the table defaulting to the type's simple name. With generateId the id column is left out of
     * the insert and the new rowid is read back into the object's public id field; a field of a
     * type other than int or long is left unchanged. Exceptions are printed and swallowed, so the
     * caller gets no failure signal.
     */
    protected void insertObject(Object object, String tableName, Class castToType, boolean generateId)
    {
        Class type = castToType;
        if (type == null)
        {
            type = object.getClass();
        }
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        ContentValues values = new ContentValues();
        try
        {
            objectToRow(object, type.getFields(), values);
            if (generateId)
            {
                values.remove("id");
            }
            adapter.insertRecordsInDB(table, null, values);
            if (generateId)
            {
                // Looked up only after the insert, so for a class without a public id field the
                // row is still inserted before NoSuchFieldException ends the method.
                Field idField = type.getField("id");
                if (idField.getType().equals(int.class))
                {
                    // Narrowed to int, which keeps the rowid's low 32 bits; rowids up to
                    // Integer.MAX_VALUE come through unchanged.
                    idField.set(object, (int) getLastNewId());
                }
                else if (idField.getType().equals(long.class))
                {
                    idField.set(object, getLastNewId());
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as above but writes only the named columns that exist as public fields, or all public
     * fields when columns is null.
     */
    protected void insertObject(Object object, String tableName, String[] columns, boolean generateId)
    {
        Class type = object.getClass();
        Field[] fields;
        if (columns != null)
        {
            fields = getFields(type, columns);
        }
        else
        {
            fields = type.getFields();
        }
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        ContentValues values = new ContentValues();
        try
        {
            objectToRow(object, fields, values);
            if (generateId)
            {
                values.remove("id");
            }
            adapter.insertRecordsInDB(table, null, values);
            if (generateId)
            {
                Field idField = type.getField("id");
                if (idField.getType().equals(int.class))
                {
                    idField.set(object, (int) getLastNewId());
                }
                else if (idField.getType().equals(long.class))
                {
                    idField.set(object, getLastNewId());
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    protected void insertObject(Object object, boolean generateId)
    {
        Class type = object.getClass();
        insertObject(object, type.getSimpleName(), type, generateId);
    }

    /**
     * Inserts each object in list order with the fields of castToType, which is required here
     * because it gives the fields and, when tableName is null, the table. An exception stops the
     * loop: rows already inserted stay unless a transaction the caller opened is rolled back, and
     * later objects are skipped.
     */
    protected void insertObjects(List<Object> objects, String tableName, Class castToType, boolean generateId)
    {
        Class type = castToType;
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        ContentValues values = new ContentValues();
        try
        {
            for (final Object object : objects)
            {
                objectToRow(object, type.getFields(), values);
                if (generateId)
                {
                    values.remove("id");
                }
                adapter.insertRecordsInDB(table, null, values);
                if (generateId)
                {
                    Field idField = type.getField("id");
                    if (idField.getType().equals(int.class))
                    {
                        idField.set(object, (int) getLastNewId());
                    }
                    else if (idField.getType().equals(long.class))
                    {
                        idField.set(object, getLastNewId());
                    }
                }
                // Clearing keeps one object's values from reaching the next row, e.g. a value
                // still present after generateId removed only id.
                values.clear();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Takes the class, fields and default table from the first object, so every object has to be
     * of that class for the reflective reads to work; an empty list does nothing.
     */
    protected void insertObjects(List<Object> objects, String tableName, String[] columns, boolean generateId)
    {
        if (!objects.isEmpty())
        {
            Class<?> type = objects.get(0).getClass();
            Field[] fields;
            if (columns != null)
            {
                fields = getFields(type, columns);
            }
            else
            {
                fields = type.getFields();
            }
            String table = tableName;
            if (table == null)
            {
                table = type.getSimpleName();
            }
            ContentValues values = new ContentValues();
            try
            {
                for (final Object object : objects)
                {
                    objectToRow(object, fields, values);
                    if (generateId)
                    {
                        values.remove("id");
                    }
                    adapter.insertRecordsInDB(table, null, values);
                    if (generateId)
                    {
                        Field idField = type.getField("id");
                        if (idField.getType().equals(int.class))
                        {
                            idField.set(object, (int) getLastNewId());
                        }
                        else if (idField.getType().equals(long.class))
                        {
                            idField.set(object, getLastNewId());
                        }
                    }
                    values.clear();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The first object's class gives table and fields; checking isEmpty first avoids calling
     * get(0) on an empty list.
     */
    protected void insertObjects(List<Object> objects, boolean generateId)
    {
        if (!objects.isEmpty())
        {
            Class<?> type = objects.get(0).getClass();
            insertObjects(objects, type.getSimpleName(), type, generateId);
        }
    }

    /**
     * Overwrites the row whose id equals the object's id field with all other public fields of the
     * type. The id is read as int or long; for any other id type it stays -1, so the update
     * matches only a row with id -1. Unlike the batch forms, exceptions reach the caller.
     */
    protected void updateObject(Object object, String tableName, Class castToType) throws Exception
    {
        Class type = castToType;
        if (type == null)
        {
            type = object.getClass();
        }
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        ContentValues values = new ContentValues();
        objectToRow(object, type.getFields(), values);
        
        Field idField = type.getField("id");
        long id = -1;
        if (idField.getType().equals(int.class))
        {
            id = idField.getInt(object);
        }
        else if (idField.getType().equals(long.class))
        {
            id = idField.getLong(object);
        }

        // Removed so the SET part leaves the key as it is; the id goes into whereArgs instead,
        // e.g. id 7 gives "id=?" with {"7"}.
        values.remove("id");
        String[] whereArgs = new String[1];
        whereArgs[0] = Long.toString(id);
        adapter.updateRecordInDB(table, values, "id=?", whereArgs);
    }

    /**
     * Updates only the named columns that exist as public fields; the id is still read from the
     * object's own public id field.
     */
    protected void updateObject(Object object, String tableName, String[] columns) throws Exception
    {
        Class type = object.getClass();
        Field[] fields;
        if (columns != null)
        {
            fields = getFields(type, columns);
        }
        else
        {
            fields = type.getFields();
        }
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        ContentValues values = new ContentValues();
        objectToRow(object, fields, values);
        
        Field idField = type.getField("id");
        long id = -1;
        if (idField.getType().equals(int.class))
        {
            id = idField.getInt(object);
        }
        else if (idField.getType().equals(long.class))
        {
            id = idField.getLong(object);
        }

        values.remove("id");
        String[] whereArgs = new String[1];
        whereArgs[0] = Long.toString(id);
        adapter.updateRecordInDB(table, values, "id=?", whereArgs);
    }
    
    protected void updateObject(Object object) throws Exception
    {
        Class type = object.getClass();
        updateObject(object, type.getSimpleName(), type);
    }

    /**
     * Updates each object by id with castToType's fields, clearing the shared ContentValues after
     * each one. The first exception is printed and ends the loop, and updates done before it stay.
     */
    protected void updateObjects(List<Object> objects, String tableName, Class castToType)
    {
        Class type = castToType;
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        ContentValues values = new ContentValues();
        try
        {
            for (final Object object : objects)
            {
                objectToRow(object, type.getFields(), values);
                
                Field idField = type.getField("id");
                long id = -1;
                if (idField.getType().equals(int.class))
                {
                    id = idField.getInt(object);
                }
                else if (idField.getType().equals(long.class))
                {
                    id = idField.getLong(object);
                }

                values.remove("id");
                String[] whereArgs = new String[1];
                whereArgs[0] = Long.toString(id);
                adapter.updateRecordInDB(table, values, "id=?", whereArgs);
                values.clear();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Class, fields and default table come from the first object; an empty list does nothing.
     */
    protected void updateObjects(List<Object> objects, String tableName, String[] columns)
    {
        if (!objects.isEmpty())
        {
            Class<?> type = objects.get(0).getClass();
            Field[] fields;
            if (columns != null)
            {
                fields = getFields(type, columns);
            }
            else
            {
                fields = type.getFields();
            }
            String table = tableName;
            if (table == null)
            {
                table = type.getSimpleName();
            }
            ContentValues values = new ContentValues();
            try
            {
                for (final Object object : objects)
                {
                    objectToRow(object, fields, values);
                    
                    Field idField = type.getField("id");
                    long id = -1;
                    if (idField.getType().equals(int.class))
                    {
                        id = idField.getInt(object);
                    }
                    else if (idField.getType().equals(long.class))
                    {
                        id = idField.getLong(object);
                    }
                    
                    values.remove("id");
                    String[] whereArgs = new String[1];
                    whereArgs[0] = Long.toString(id);
                    adapter.updateRecordInDB(table, values, "id=?", whereArgs);
                    values.clear();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected void updateObjects(List<Object> objects)
    {
        if (!objects.isEmpty())
        {
            Class<?> type = objects.get(0).getClass();
            updateObjects(objects, type.getSimpleName(), type);
        }
    }

    /**
     * Looks for a row with the object's id and updates it if found, otherwise inserts a new row.
     * id is not removed from values here, so the inserted row keeps the object's own id and the
     * update rewrites it with the same value. The existence check and the write are separate
     * statements, and this method takes no lock. Exceptions reach the caller.
     */
    protected void insertOrUpdateObject(Object object, String tableName, Class castToType) throws Exception
    {
        Class type = castToType;
        if (type == null)
        {
            type = object.getClass();
        }
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        ContentValues values = new ContentValues();
        objectToRow(object, type.getFields(), values);
        
        Field field = type.getField("id");
        String id = "";
        if (field.getType().equals(int.class))
        {
            id = Integer.toString(field.getInt(object));
        }
        else if (field.getType().equals(long.class))
        {
            id = Long.toString(field.getLong(object));
        }

        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        // Only id is selected because existence is all that matters; the table name is
        // concatenated into the SQL, the id is bound as a parameter.
        Cursor cursor = adapter.selectRecordsFromDB("SELECT id FROM " + table + " WHERE id=?", whereArgs);
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            // Record exists in database
            cursor.close();
            adapter.updateRecordInDB(table, values, "id=?", whereArgs);
        }
        else
        {
            // Record does not exists in database
            cursor.close();
            adapter.insertRecordsInDB(table, null, values);
        }
    }

    /**
     * Same as above for the named columns; exceptions are printed and then rethrown, so the caller
     * still sees them.
     */
    protected void insertOrUpdateObject(Object object, String tableName, String[] columns) throws Exception
    {
        Class type = object.getClass();
        Field[] fields;
        if (columns != null)
        {
            fields = getFields(type, columns);
        }
        else
        {
            fields = type.getFields();
        }
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        try
        {
            ContentValues values = new ContentValues();
            objectToRow(object, fields, values);
            
            Field field = type.getField("id");
            String id = "";
            if (field.getType().equals(int.class))
            {
                id = Integer.toString(field.getInt(object));
            }
            else if (field.getType().equals(long.class))
            {
                id = Long.toString(field.getLong(object));
            }

            String[] whereArgs = new String[1];
            whereArgs[0] = id;
            Cursor cursor = adapter.selectRecordsFromDB("SELECT id FROM " + table + " WHERE id=?", whereArgs);
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
            {
                // Record exists in database
                cursor.close();
                adapter.updateRecordInDB(table, values, "id=?", whereArgs);
            }
            else
            {
                // Record does not exists in database
                cursor.close();
                adapter.insertRecordsInDB(table, null, values);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    protected void insertOrUpdateObject(Object object) throws Exception
    {
        Class type = object.getClass();
        insertOrUpdateObject(object, type.getSimpleName(), type);
    }

    /**
     * Runs the insert-or-update step per object with castToType's fields and one shared
     * ContentValues cleared after each; an exception is printed and ends the loop, keeping earlier
     * writes.
     */
    protected void insertOrUpdateObjects(List<Object> objects, String tableName, Class castToType)
    {
        Class type = castToType;
        String table = tableName;
        if (table == null)
        {
            table = type.getSimpleName();
        }
        try
        {
            ContentValues values = new ContentValues();
            for (final Object object : objects)
            {
                objectToRow(object, type.getFields(), values);
                
                Field field = type.getField("id");
                String id = "";
                if (field.getType().equals(int.class))
                {
                    id = Integer.toString(field.getInt(object));
                }
                else if (field.getType().equals(long.class))
                {
                    id = Long.toString(field.getLong(object));
                }

                String[] whereArgs = new String[1];
                whereArgs[0] = id;
                Cursor cursor = adapter.selectRecordsFromDB("SELECT id FROM " + table + " WHERE id=?", whereArgs);
                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    // Record exists in database
                    cursor.close();
                    adapter.updateRecordInDB(table, values, "id=?", whereArgs);
                }
                else
                {
                    // Record does not exists in database
                    cursor.close();
                    adapter.insertRecordsInDB(table, null, values);
                }
                values.clear();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Class, fields and default table come from the first object; an empty list does nothing.
     */
    protected void insertOrUpdateObjects(List<Object> objects, String tableName, String[] columns)
    {
        if (!objects.isEmpty())
        {
            Class<?> type = objects.get(0).getClass();
            Field[] fields;
            if (columns != null)
            {
                fields = getFields(type, columns);
            }
            else
            {
                fields = type.getFields();
            }
            String table = tableName;
            if (table == null)
            {
                table = type.getSimpleName();
            }
            try
            {
                ContentValues values = new ContentValues();
                for (final Object object : objects)
                {
                    objectToRow(object, fields, values);
                    
                    Field field = type.getField("id");
                    String id = "";
                    if (field.getType().equals(int.class))
                    {
                        id = Integer.toString(field.getInt(object));
                    }
                    else if (field.getType().equals(long.class))
                    {
                        id = Long.toString(field.getLong(object));
                    }

                    String[] whereArgs = new String[1];
                    whereArgs[0] = id;
                    Cursor cursor = adapter.selectRecordsFromDB("SELECT id FROM " + table + " WHERE id=?", whereArgs);
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast())
                    {
                        // Record exists in database
                        cursor.close();
                        adapter.updateRecordInDB(table, values, "id=?", whereArgs);
                    }
                    else
                    {
                        // Record does not exists in database
                        cursor.close();
                        adapter.insertRecordsInDB(table, null, values);
                    }
                    values.clear();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the first object's class for table and fields; an empty list does nothing.
     */
    protected void insertOrUpdateObjects(List<Object> objects)
    {
        if (!objects.isEmpty())
        {
            Class<?> type = objects.get(0).getClass();
            insertOrUpdateObjects(objects, type.getSimpleName(), type);
        }
    }
    
    /**
     * Deletes the row with this id; tableName has no default here and is passed on as given.
     */
    protected void deleteObject(long id, String tableName) throws Exception
    {
        adapter.deleteRecordInDB(tableName, "id=?", new String[] {Long.toString(id)});
    }

    /**
     * Counts rows, optionally filtered. whereArgs are passed only together with whereClause, so
     * arguments without a clause are ignored. Returns -1 only if the count query yields no row.
     */
    protected int getRowCount(String tableName, String whereClause, String[] whereArgs)
    {
        int result = -1;
        String query = "SELECT count(*) FROM " + tableName;
        String[] args = null;
        if (whereClause != null)
        {
            query += " WHERE " + whereClause;
            args = whereArgs;
        }
        Cursor cursor = adapter.selectRecordsFromDB(query, args);
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    public void open()
    {
        try
        {
            if (adapter == null) {
                adapter = DBAdapter.getDBAdapterInstance(this.context, this.dbName);
            }
            adapter.createDataBase();
            adapter.openDataBase();
            setSynchronousWrite(true);
            upgradeDbVersion();
        } catch (IOException e)
        {
            adapter = null;
            Log.i("*** select ", e.getMessage());
        }
    }

    /**
     * Closes and drops the adapter so the next open fetches a new one; the null check makes a
     * second call do nothing.
     */
    public void close()
    {
        if (adapter != null) {
            adapter.close();
            adapter = null;
        }
    }

    /**
     * Takes the shared read lock, then opens the database if needed. Every call must be matched by
     * endReading on the same thread, even if the work in between throws, or writers wait forever.
     */
    public void beginReading()
    {
        readLock.lock();
        if (!isOpened()) this.open();
    }

    public void endReading()
    {
        readLock.unlock();
    }

    /**
     * Takes the exclusive write lock, waiting until no other thread holds either side, then opens
     * the database if needed; pair it with endWriting on the same thread.
     */
    public void beginWriting()
    {
        writeLock.lock();
        if (!isOpened()) this.open();
    }

    public void endWriting()
    {
        writeLock.unlock();
    }
    
    public boolean isOpened()
    {
        return adapter != null && adapter.isOpened();
    }
    
    /**
     * Starts a transaction that commitTransaction or rollbackTransaction must end. SQLiteDatabase
     * nests such calls, so a begin inside another transaction joins it.
     */
    public void beginTransaction()
    {
        adapter.getOpenedDatabase().beginTransaction();
    }
    
    /**
     * Marks the transaction successful and ends it, or does nothing when none is active; with
     * nesting, changes are written only when the outermost transaction ends.
     */
    public void commitTransaction()
    {
        SQLiteDatabase database = adapter.getOpenedDatabase();
        if (database.inTransaction())
        {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }
    
    /**
     * Ends the transaction without marking it successful, which rolls it back; with nesting,
     * ending an inner one this way makes the whole outer transaction roll back when it ends. Does
     * nothing outside a transaction.
     */
    public void rollbackTransaction()
    {
        SQLiteDatabase database = adapter.getOpenedDatabase();
        if (database.inTransaction())
        {
            database.endTransaction();
        }
    }
    
    public void setSynchronousWrite(boolean v)
    {
        SQLiteDatabase db = adapter.getOpenedDatabase();
        db.execSQL("PRAGMA synchronous=" + ((v) ? "ON" : "OFF"));
    }

    /**
     * Sets the page cache for this connection; a positive value counts pages, a negative one is
     * read by SQLite as a size in kibibytes.
     */
    public void setCacheSize(int pageCount)
    {
        SQLiteDatabase db = adapter.getOpenedDatabase();
        db.execSQL("PRAGMA cache_size=" + pageCount);
    }
    
    public int getCacheSize()
    {
        int result = -1;
        Cursor cursor = adapter.selectRecordsFromDB("PRAGMA cache_size", null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }
    
    /**
     * Stores a key/value string pair in Settings_key_value: counts rows with the key, inserts one
     * when there are none, otherwise updates the value of every row with that key. Count and write
     * are separate statements, and no lock is taken here.
     */
    public void putSettingsEntry(String key, String value)
    {
        int count = 0;
        Cursor cursor = adapter.selectRecordsFromDB("SELECT count(*) FROM Settings_key_value WHERE key=?", new String[] {key});
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            count = cursor.getInt(0);
        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("value", value);
        if (count == 0)
        {
            values.put("key", key);
            adapter.insertRecordsInDB("Settings_key_value", null, values);
        }
        else
        {
            adapter.updateRecordInDB("Settings_key_value", values, "key=?", new String[] {key});
        }
    }
    
    /**
     * Returns the value from the first row with the key, or "" when there is none;
     * upgradeDbVersion reads "" as no stored version.
     */
    public String getSettingsEntry(String key)
    {
        String result = "";
        Cursor cursor = adapter.selectRecordsFromDB("SELECT value FROM Settings_key_value WHERE key=?", new String[] {key});
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }
    
    /**
     * Deletes every row with the key; a key that isn't stored deletes nothing.
     */
    public void removeSettingsEntry(String key)
    {
        adapter.deleteRecordInDB("Settings_key_value", "key=?", new String[] {key});
    }
}
