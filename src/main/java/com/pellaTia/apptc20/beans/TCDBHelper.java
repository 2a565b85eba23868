/*
 * Keeps the app's local SQLite database of the event programme, news and analytics, shared through
 * one lazily created helper. Every table and view is defined by a GenericDbTableBean, so creation,
 * bulk loading and clearing all walk the same bean list. A full programme comes in as XML, either
 * downloaded as a zip or passed as a string, and is turned into JSON and inserted table by table
 * in a single transaction. Incremental changes are applied on a background task, and the newest
 * change date is saved per event in shared preferences so the next fetch starts from it. Query
 * helpers turn each result row into a new instance of the caller's bean class.
 */
package com.pellaTia.apptc20.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONException;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

public class TCDBHelper extends SQLiteOpenHelper{

	/**
	 * Application context given on first creation; used to read shared preferences and handed to
	 * ModificheBean.getModifiedBean.
	 */
	private Context c;
	/**
	 * Set to true when stringToDB hits an instantiation, access or insert-abort failure.
	 */
	private boolean error;
    private boolean dbFilled = false;

	/**
	 * The current event id is appended to this key, and the stored value is a date in dd/MM/yyyy
	 * HH:mm:ss form.
	 */
	public static final String PREF_DATA_MODIFICA_PROGRAMMA_BASE = "com.pellaTia.apptc20.dProgramma.";

    /**
     * True when the flag is set or the Sessioni table has at least one row for the given event;
     * the second check opens a readable database.
     */
    public boolean isProgrammFilled(String idEvento) {
        return dbFilled || !checkIfProgrammaEmpty(getReadableDatabase(), idEvento);
    }

    private boolean dbFilling = false;

    public boolean isDbFilling() {
        return dbFilling;
    }

    private static TCDBHelper my;

	/**
	 * The first call fixes the context, and later calls return the same helper whatever context
	 * they pass.
	 */
	public static TCDBHelper getInstance(Context context) {
		if (my == null) {
			my = new TCDBHelper(context);
		}
		return my;
	}

	private TCDBHelper(Context container) {
		// Opens "tc.db" at version 17 with the default cursor factory; a lower stored version
		// makes SQLite call onUpgrade.
		super(container, getDBName(), null, getDBVersion());
		error = false;
		c = container;
	}


	/**
	 * Runs only when the database file is new: it creates every table and view, then writes the
	 * installation row, which needs the analytics table to exist already.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (GenericDbTableBean bean : getBeanKinds()) {
			db.execSQL(bean.getCreateString());
		}
		addInstallationToLog(db, getDBVersion());

	}

	/**
	 * Order is programme beans, then News, then Analytics, and onCreate creates them in this
	 * order.
	 */
	private GenericDbTableBean[] getBeanKinds() {
		return concatenateTwoArrays(concatenateTwoArrays(getBeanProgramma(), new GenericDbTableBean[] { new NewsBean() }), new GenericDbTableBean[] { new AnalyticsBean() });
	}

	private GenericDbTableBean[] getBeanProgramma() {
		// The views come last, so each view is created after the tables listed before it.
		GenericDbTableBean[] array = new GenericDbTableBean[] { new SessioniBean(), new TagBean(), new RelazioniBean(), new PersoneBean(), new SaleBean(), new CriteriValutazione(), new RelazioniTag(), new RelazioniPersone(), new SessioniTagBean(), new SessioniPersoneBean(), new TipiPersoneBean(), new ViewRelazioniPersoneBean(), new ViewSessioniPersoneBean(), new ViewRelazioniTagBean(), new ViewSessioniTagBean() };
		return array;
	}

	/**
	 * Empties the programme tables and leaves news and analytics alone; names starting with "view"
	 * in any case are skipped because SQLite cannot delete rows from a view.
	 */
	public void resetProgramma() {
		SQLiteDatabase db = getWritableDatabase();
		for (GenericDbTableBean bean : getBeanProgramma()) {
			if (!bean.getTableName().toLowerCase().startsWith("view")){
				db.delete(bean.getTableName(), null, null);
			}
		}
	}

	/**
	 * Keeps the order of both arrays, first array first.
	 */
	private GenericDbTableBean[] concatenateTwoArrays(GenericDbTableBean[] genericDbTableBeans, GenericDbTableBean[] genericDbTableBeans2) {
		List<GenericDbTableBean> list = new ArrayList<GenericDbTableBean>();
		Collections.addAll(list, genericDbTableBeans);
		Collections.addAll(list, genericDbTableBeans2);
		return list.toArray(new GenericDbTableBean[list.size()]);
	}

	/**
	 * Steps are cumulative: each block runs when the stored version is below its number, so
	 * upgrading from 11 runs the steps for 12 through 17 in order.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 10) {
			db.execSQL(new NewsBean().getCreateString());
		}
		if (oldVersion < 12) {
			TagBean topics = new TagBean();
			// Selecting the column is a probe: if it is missing, SQLite throws while compiling the
			// query and the catch adds the column, so a database that already has it is left as
			// is.
			try {
				db.rawQuery("SELECT N_ORDINE from " + topics.getTableName() + ";", null);
			} catch (SQLiteException e) {
				db.execSQL("ALTER TABLE "+ topics.getTableName() +" ADD COLUMN " + " N_ORDINE " + topics.getColTypeFromName("N_ORDINE"));
			}
		}
		if (oldVersion < 13) {
			// Views cannot be altered, so both are dropped and created again from the current
			// definitions.
			db.execSQL(new ViewSessioniTagBean().getDropString());
			db.execSQL(new ViewRelazioniTagBean().getDropString());
			db.execSQL(new ViewSessioniTagBean().getCreateString());
			db.execSQL(new ViewRelazioniTagBean().getCreateString());
		}
		if (oldVersion < 14) {
			NewsBean news = new NewsBean();
			try {
				db.rawQuery("SELECT URL_LINK, F_ESTERNO from " + news.getTableName() + ";", null);
			} catch (SQLiteException e) {
				db.execSQL("ALTER TABLE "+ news.getTableName() +" ADD COLUMN " + " URL_LINK " + news.getColTypeFromName("URL_LINK"));
				db.execSQL("ALTER TABLE "+ news.getTableName() +" ADD COLUMN " + " F_ESTERNO " + news.getColTypeFromName("F_ESTERNO"));
			}
		}
		if (oldVersion < 15) {
			db.execSQL(new AnalyticsBean().getCreateString());
			// The installation row is written with the new version right after the analytics table
			// appears.
			addInstallationToLog(db, newVersion);
		}
		if (oldVersion < 16) {
			SaleBean news = new SaleBean();
			try {
				db.rawQuery("SELECT N_ORDINE from " + news.getTableName() + ";", null);
			} catch (SQLiteException e) {
				db.execSQL("ALTER TABLE "+ news.getTableName() +" ADD COLUMN " + " N_ORDINE " + news.getColTypeFromName("N_ORDINE"));
			}
		}
		if (oldVersion < 17) {
			NewsBean news = new NewsBean();
			try {
				db.rawQuery("SELECT MENU_ITEM_ID from " + news.getTableName() + ";", null);
			} catch (SQLiteException e) {
				db.execSQL("ALTER TABLE "+ news.getTableName() +" ADD COLUMN " + " MENU_ITEM_ID " + news.getColTypeFromName("MENU_ITEM_ID"));
			}
		}
	}


	/**
	 * Stores the Android SDK level, the platform name, the event "INSTALLATION" and the schema
	 * version as one analytics row.
	 */
	private void addInstallationToLog(SQLiteDatabase db, int newVersion) {
		insertInTable(db, new AnalyticsBean(String.valueOf(Build.VERSION.SDK_INT), "Android", "INSTALLATION", newVersion));
	}

	/**
	 * Returns how many rows changed; specialCase selects which id where clause and arguments the
	 * bean supplies.
	 */
	public int updateBeanInDB(GenericDbTableBean bean, boolean specialCase) {
		SQLiteDatabase db = getWritableDatabase();
		int num = db.update(bean.getTableName(), bean.createContentValues(), bean.getSelectFromIdWhere(specialCase), bean.getSelectFomIdConditions(specialCase));
		return num;
	}

	public void insertInTable(GenericDbTableBean bean) {
		insertInTable(getWritableDatabase(), bean);
	}

	private void insertInTable(SQLiteDatabase db, GenericDbTableBean bean) {
		// CONFLICT_IGNORE makes a row that breaks a constraint be skipped without an exception.
		db.insertWithOnConflict(bean.getTableName(), null, bean.createContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Decodes the bytes with the platform default charset; returns null if reading fails, and the
	 * stream is not closed here.
	 */
	public String inputStreamToString(InputStream is) {
		try {
			return new String(ByteStreams.toByteArray(is));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null input does nothing. The XML is converted to JSON and its "data" object holds one
	 * element per table name, each with an "item" child that is a single object for one row or an
	 * array for several. Every row is parsed into a fresh bean and inserted, all inside one
	 * transaction.
	 */
	public void stringToDB(String input, DataFetchTimer dataFetchTimer) {
		if ((input != null)) {
			SQLiteDatabase db = getWritableDatabase();
			JSONObject xmlJSONObj = null;
			try {
				xmlJSONObj = XML.toJSONObject(input);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// If the XML fails to parse, the method has already returned above.
			JSONObject o = (JSONObject) xmlJSONObj.get("data");
			GenericDbTableBean[] beans = getBeanKinds();
			db.beginTransaction();
			for (GenericDbTableBean bean : beans) {
				// After an instantiation or access failure has ended the transaction, this check
				// skips every remaining table.
				if (db.inTransaction()) {
					try {
						if (!bean.getTableName().toLowerCase().startsWith("view")) {
							Object innerObj = o.get(bean.getTableName());
							if (innerObj instanceof JSONObject) {
								Object object = ((JSONObject) innerObj).get("item");
								if (object instanceof JSONObject) {
									// Needs a public no-argument constructor on each bean class,
									// since rows are built by reflection.
									GenericDbTableBean tmp = bean.getClass().newInstance();
									tmp.parseJson((JSONObject) object);
									db.insert(bean.getTableName(), null, tmp.createContentValues());
								} else {
									JSONArray v = (JSONArray) object;
									for (int count = 0; count < v.length(); count++) {
										GenericDbTableBean tmp = bean.getClass().newInstance();
										tmp.parseJson((JSONObject) v.get(count));
										db.insert(bean.getTableName(), null, tmp.createContentValues());
									}
								}
							}
						}
					} catch (JSONException e) {
						// A JSON problem in one table only skips the rest of that table; the loop
						// goes on and the rows already inserted stay in the transaction.
						e.printStackTrace();
					} catch (InstantiationException e) {
						ContainerActivity.handleException(e);
						if (db.inTransaction()){
							// Ending without setTransactionSuccessful rolls back every row
							// inserted so far in this load.
							db.endTransaction();
						}
						error = true;
					} catch (IllegalAccessException e) {
						ContainerActivity.handleException(e);
						if (db.inTransaction()){
							db.endTransaction();
						}
						error = true;
					} catch (SQLiteAbortException e){
						// The transaction stays open here, so the rows inserted before and after
						// this failure are still committed below.
						ContainerActivity.handleException(e);
						error = true;
					}
				}
			}
			// Commits only if no failure ended the transaction; the timer is notified in either
			// case.
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			if (dataFetchTimer!=null) dataFetchTimer.segnalaSezioneAggiornata(Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		}
	}

    /**
     * Opens the remote zip for "PROGRAMMA_CARTACEO_ZIP" and unpacks it into the app's files
     * directory; a network failure returns null.
     */
    public static byte[] downloadZipProgramma(Context c) {
		XmlUrlCreator urlBuilder = new XmlUrlCreator(c);
		InputStream in = null;
		try {
			in = new URL(urlBuilder.getRemoteUrl("PROGRAMMA_CARTACEO_ZIP")).openStream();
			String idEvento = c.getSharedPreferences("com.pellaTia.apptc20", 0).getString("com.pellaTia.apptc20.ID_EVENTO", "");
			// Event id "0" maps to the "appMULTI" folder and any other id to a folder of that
			// name, so id "42" gives filesDir/42.
			String folder = c.getFilesDir().getAbsolutePath() + File.separator + (idEvento.equals("0") ? "appMULTI" : idEvento);
			// The zip stream wraps this stream and closes it in unzipProgramma's finally.
			return unzipProgramma(in, folder);
		} catch (IOException e2) {
			e2.printStackTrace();
			return null;
		}
	}

    /**
     * Copies only the first zip entry into folder/programma.xml, then reads that file back and
     * returns its bytes. The folder must already exist, or opening the output throws and null is
     * returned after handleException. An empty zip gives an empty file and a zero-length array.
     */
    public static byte[] unzipProgramma(InputStream in, String folder) {
		ZipInputStream stream = null;
        FileOutputStream saved = null;
		try {
			stream = new ZipInputStream(new BufferedInputStream(in));
			stream.getNextEntry();
			byte[] b = new byte[1024];
			int count = 0;
            // Any existing programma.xml is overwritten.
            saved = new FileOutputStream(new File(folder ,"programma.xml"));
			while ((count = stream.read(b)) != -1) {
                saved.write(b, 0, count);
			}
            stream.closeEntry();
            // The copy is read back from disk, so the returned bytes are what was saved; the array
            // size comes from the file length cast to int.
            File f = new File(folder ,"programma.xml");
            RandomAccessFile rs = new RandomAccessFile(f, "rw");
            byte[] array = new byte[(int) f.length()];
            try {
                rs.read(array);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return array;
		} catch (IOException e1) {
			ContainerActivity.handleException(e1);
		}
		finally {
			// Both streams are closed on every path, and closing the zip stream also closes the
			// source stream.
			if (saved!=null) try {
                saved.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
        return null;
    }

    /**
     * Returns at once; the work runs on an AsyncTask. Each change in the XML is applied through
     * fillSingleBean, which keeps the newest D_MODIFICA seen. That date is saved for the event
     * only when the "data" element parses as an object.
     */
    public void updateDBProgrammaFromString(final String result, final DataFetchTimer dataFetchTimer) {
        SharedPreferences sp = c.getSharedPreferences("com.pellaTia.apptc20", 0);
        String ID_EVENTO = sp.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // With no saved date the start point is 01/01/2000 00:00:00.
        final String dModificaString = sp.getString(PREF_DATA_MODIFICA_PROGRAMMA_BASE + ID_EVENTO, "01/01/2000 00:00:00");
        // Get a SimpleDateFormat.
        final java.text.SimpleDateFormat parseFormat = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // SQLiteOpenHelper gives the same writable database here unless it can only be
                // opened read-only, so the writes below go through this handle.
                final SQLiteDatabase db = getReadableDatabase();
                Date dModifica = null;
                try {
                    // An unparseable saved date leaves dModifica null, and fillSingleBean then
                    // takes the first change's date.
                    dModifica = parseFormat.parse(dModificaString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Kept so the saved date can go back to where it was if the changes are rolled
                // back.
                Date dIniziale = dModifica;
				JSONObject o = null;
				try{
                    // When "data" is not an object the cast fails, o stays null, and nothing is
                    // written, saved or signalled.
                    o = (JSONObject) XML.toJSONObject(result).get("data");
                }catch (ClassCastException e){
				}

                if (o != null) {
					db.beginTransaction();
                    if (db.inTransaction()) {
                        try {

                            Object obj = o.get("item");

                            ModificheBean bean = new ModificheBean();
                            if (obj instanceof JSONArray) {
                                JSONArray modifiche = (JSONArray) obj;
                                for (int count = 0; count < modifiche.length(); count++) {
                                    JSONObject tmpJ = (JSONObject) modifiche.get(count);
                                    bean.parseJson(tmpJ);
                                    // A "reset" entry stops the loop: later entries are not
                                    // applied and the date stays at the newest change applied
                                    // before it.
                                    if("reset".equals(bean.get_TIPO_MODIFICA())){
                                        Log.w("AGGIORNA PROGRAMMA", "Trovato reset, l'ultima data di modifica era" + dModifica);
                                        break;
                                    }

                                    dModifica = fillSingleBean(db, dModifica, bean, tmpJ, parseFormat);
                                }
                            } else {
                                JSONObject j = (JSONObject) obj;
                                bean.parseJson(j);
                                if("reset".equals(bean.get_TIPO_MODIFICA())){
                                    Log.w("AGGIORNA PROGRAMMA", "Trovato reset, l'ultima data di modifica era" + dModifica);
                                }else{
                                    dModifica = fillSingleBean(db, dModifica, bean, j, parseFormat);
                                }
                            }

                        } catch (Exception e) {
                            // fillSingleBean ends the transaction before throwing on a failed
                            // insert, so a closed transaction means everything was rolled back and
                            // the date returns to its start value; other errors leave the
                            // transaction open and the changes so far are committed.
                            e.printStackTrace();
                            if (!db.inTransaction()) {
                                dModifica = dIniziale;
                            }
                        }
                    }
                    if (db.inTransaction()) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    String strDataModifica = parseFormat.format(dModifica);
                    Log.i("AGGIORNA PROGRAMMA", "Metto data : " + strDataModifica);
                    // commit() writes synchronously, which is acceptable here because this runs
                    // off the main thread.
                    sp.edit().putString(PREF_DATA_MODIFICA_PROGRAMMA_BASE + ID_EVENTO, strDataModifica).commit();
                    if (dataFetchTimer!=null) dataFetchTimer.segnalaSezioneAggiornata(Sezione.TipoSezione.PROGRAMMA_CARTACEO);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Applies one change row and returns the later of dModifica and the change's D_MODIFICA. With
     * a current value of 10/05/2020 10:00:00 and a change dated 09:00 of that day, 10:00 is kept.
     * The action is upper-cased, so "delete" and "DELETE" match alike.
     */
    private Date fillSingleBean(SQLiteDatabase db, Date dModifica, ModificheBean bean, JSONObject tmpJ, java.text.SimpleDateFormat parseFormat) throws ParseException {
        Log.i("AGGIORANMENT", "fill single bean" + bean.get_TIPO_TABELLA() + bean.get_CHIAVE_PRIMARIA());
        // A null target bean skips the database work, but the change date still counts below.
        GenericDbTableBean b = bean.getModifiedBean(c);
        String action = bean.get_TIPO_MODIFICA().toUpperCase();
        Log.i("AGGIORNAMENTO", "azione " + action);
        if (b != null) {
            Log.i("AGGIORNAMENTO", "b is not null");
            // If the row exists, DELETE removes it and any other action updates it; if it is
            // missing, DELETE does nothing and any other action inserts it.
            if (checkIfDataExixts(b, db)) {
                Log.i("AGGIORNAMENTO", "data exists");
                if ("DELETE".equals(action)) {
                    Log.i("AGGIORNAMENTO", "delete");
                    int i = db.delete(b.getTableName(), b.getSelectFromIdWhere(true), b.getSelectFomIdConditions(true));

                    Log.i("AGGIORNAMENTO", "n " + i);
                } else {
                    Log.i("AGGIORNAMENTO", "update");
                    int i = db.update(b.getTableName(), b.createContentValues(), b.getSelectFromIdWhere(true), b.getSelectFomIdConditions(true));
                    Log.i("AGGIORNAMENTO", "n " + i);

                }
            } else if (!"DELETE".equals(action)) {
                Log.i("AGGIORNAMENTO", "insert");
                // A failed insert rolls back the whole batch by ending the transaction, then
                // throws so the caller can restore the start date.
                if (db.insert(b.getTableName(), null, b.createContentValues()) == -1) {
                    db.endTransaction();
                    throw new SQLiteAbortException("Problema nell'insert in " + b.getTableName());
                }
            }
        }
        // A malformed D_MODIFICA throws ParseException while the transaction is still open, so the
        // caller keeps and commits the earlier changes.
        Date dMod = parseFormat.parse(bean.get_D_MODIFICA());
        if (dModifica == null || dModifica.before(dMod)) {
            Log.i("AGGIORNAMENTO", "d_MODIFICA: " + dMod);
            dModifica = dMod;
        }
        return dModifica;
    }

    /**
     * Counts rows matching the bean's id where clause, the same special-case form used for update
     * and delete.
     */
    private boolean checkIfDataExixts(GenericDbTableBean b, SQLiteDatabase db) {
        Log.i("AGGIORNAMENTO", "table: " + b.getTableName() + " where: " + b.getSelectFromIdWhere(true) + " conditions: " + Arrays.toString(b.getSelectFomIdConditions(true)));
        long numRows = DatabaseUtils.queryNumEntries(db, b.getTableName(), b.getSelectFromIdWhere(true), b.getSelectFomIdConditions(true));
        Log.i("AGGIORNAMENTO", "num= " + numRows);
        return numRows > 0;
    }

    /**
     * True when no session row has the given event id.
     */
    private boolean checkIfProgrammaEmpty(SQLiteDatabase db, String idEvento) {
		long numRows = DatabaseUtils.queryNumEntries(db, "Sessioni", "ID_EVENTO = ? ", new String[] {idEvento});
		return !(numRows > 0);
	}
	

	/**
	 * Returns true when no row matches the bean's where clause and values.
	 */
	public boolean checkifTableAlreadyHas(GenericDbTableBean bean) {
		SQLiteDatabase db = getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, bean.getTableName(), bean.getWhereClause(), bean.getWhereValues());
		return count == 0;
	}

	/**
	 * The local Cursor named c hides the context field c in this method.
	 */
	public ArrayList<BeanInterface> getDatas(GenericDbTableBean bean) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<String> a = bean.getTableColumnsNames();
		String[] array = new String[a.size()];
		for (int count = 0; count < array.length; count++) {
			array[count] = a.get(count);
		}
		Cursor c = db.query(bean.getTableName(), array, bean.getWhereClause(), bean.getWhereValues(), null, null, bean.getOrderBy());

		ArrayList<BeanInterface> result = listFromCursor(bean, c);
		return result;
	}

	/**
	 * The cursor is always closed. If a bean cannot be created, the rows built so far are
	 * returned.
	 */
	private ArrayList<BeanInterface> listFromCursor(BeanInterface bean, Cursor c) {
		ArrayList<BeanInterface> result = new ArrayList<BeanInterface>();
		BeanInterface t;
		try {
			while (c.moveToNext()) {
				// Each row gets a new instance of the bean's runtime class, so the argument serves
				// only as a template.
				t = (BeanInterface) bean.getClass().newInstance();
				t.fillFromCursor(c);
				result.add(t);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Bind values come from whereArgs, which repeats the bean's where values to match the query's
	 * '?' count.
	 */
	public ArrayList<BeanInterface> getDatasFromQuery(BeanInterface bean, String query) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query, whereArgs(bean, query));
		return listFromCursor(bean, c);
	}

	/** The bean's where values, once for each time its where clause stands in the query. */
	private static String[] whereArgs(BeanInterface bean, String query) {
		// Only GenericDbTableBean subclasses work here; any other BeanInterface fails the cast.
		String[] values = ((GenericDbTableBean) bean).getWhereValues();
		// Counts '?' characters as the length lost when they are removed, so "a=? and b=?" gives
		// 2.
		int placeholders = query.length() - query.replace("?", "").length();
		ArrayList<String> args = new ArrayList<String>();
		// Adds the whole value set each turn: 4 placeholders and 2 values give 4 args. The length
		// check stops an endless loop when there are no values.
		while (values.length > 0 && args.size() < placeholders) {
			args.addAll(Arrays.asList(values));
		}
		return args.toArray(new String[args.size()]);
	}

	/**
	 * Lists each distinct session date across all events, grouped and ordered by the stored
	 * D_SESSIONE value.
	 */
	public ArrayList<String> getGiorni() {
		SessioniBean tmp = new SessioniBean();
		String[] columns = new String[] { "D_SESSIONE" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(tmp.getTableName(), columns, null, null, "D_SESSIONE", null, "D_SESSIONE");
		ArrayList<String> result = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				result.add(c.getString(c.getColumnIndex("D_SESSIONE")));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Builds the distinct session dates for the current event, optionally narrowed by room and by
	 * one or two tags. Arguments are added in the same order as the '?' marks. With tags A and B
	 * and room S the list is [A, B, event, event, S].
	 */
	public ArrayList<String> getGiorni(String tag1, String tag2, String sala) {
		String query;
		StringBuilder partialQuerySq;
		StringBuilder partialQuerySsT;
		SharedPreferences sp = c.getSharedPreferences("com.pellaTia.apptc20", 0);
		String ID_EVENTO = sp.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		SessioniBean tmp = new SessioniBean();
		ArrayList<String> args = new ArrayList<String>();
		// With no tag, only the event filter and the optional room apply.
		if ((tag1 == null || "".equals(tag1)) && (tag2 == null || "".equals(tag2))) {
			partialQuerySq = new StringBuilder(" WHERE ");
			partialQuerySq.append("ID_EVENTO = ?");
			args.add(ID_EVENTO);
			if (sala != null && !"".equals(sala)) {
				partialQuerySq.append(" AND ID_SALA = ?");
				args.add(sala);
			}

			query = "SELECT * FROM " + tmp.getTableName() + partialQuerySq.toString() + " group by D_SESSIONE order by D_SESSIONE";
		} else {
			SessioniTagBean sTagMandatorio = new SessioniTagBean();
			partialQuerySsT = new StringBuilder("SELECT V_ID_SESSIONE FROM " + sTagMandatorio.getTableName());
			// One blank tag, or two equal tags, means a single-tag filter on whichever tag is set.
			if (tag1 == null || "".equals(tag1) || tag2 == null || "".equals(tag2) || tag1.equals(tag2)) {
				partialQuerySsT.append(" where ").append("ID_TAG=?");
				args.add((tag1 == null || "".equals(tag1)) ? tag2 : tag1);
			} else {
				// sessions that carry both tags
				partialQuerySsT.append(" WHERE ID_TAG in (? , ?)  and ID_EVENTO = ? group by V_ID_SESSIONE, ID_EVENTO having count(*) = 2");
				// A session with both tags has two matching rows and passes count(*) = 2; a
				// session with only one tag has one row and is dropped.
				args.add(tag1);
				args.add(tag2);
				args.add(ID_EVENTO);
			}
			// The tag subquery's session ids filter the sessions, which are also limited to the
			// event and optionally the room.
			StringBuilder sSSS = new StringBuilder("SELECT * FROM " + tmp.getTableName() + " where ID_SESSIONE in (" + partialQuerySsT + ") ");
			sSSS.append("and ID_EVENTO = ?");
			args.add(ID_EVENTO);
			if (sala != null && !"".equals(sala)) {
				sSSS.append(" AND ID_SALA = ?");
				args.add(sala);
			}
			sSSS.append(" group by D_SESSIONE order by d_sessione");
			query = sSSS.toString();
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor c2 = db.rawQuery(query, args.toArray(new String[args.size()]));
		ArrayList<String> result = new ArrayList<String>();
		try {
			while (c2.moveToNext()) {
				result.add(c2.getString(c2.getColumnIndex("D_SESSIONE")));
			}
		} finally {
			c2.close();
		}
		return result;
	}

	/**
	 * Deletes rows using the caller's where clause and arguments; a null selection removes every
	 * row of the table.
	 */
	public void deleteRows(String table, String selectionString, String[] selectionArgs) {
		SQLiteDatabase db = getReadableDatabase();
		db.delete(table, selectionString, selectionArgs);
	}

	/**
	 * When the bean has no session id, the ids of sessions matching its event and tags are joined
	 * into one string and set on it before its tag query runs. Blank event or tag values are not
	 * copied onto the session filter.
	 */
	public ArrayList<BeanInterface> getRelazioniVisibili(RelazioniBean bean) {
		if (bean.get_ID_SESSIONE() == null || "".equals(bean.get_ID_SESSIONE())) {
			String idEvento = bean.get_ID_EVENTO();
			String tag1 = bean.getTag1();
			String tag2 = bean.getTag2();
			SessioniBean tmp = new SessioniBean();
			if (idEvento != null && !"".equals(idEvento)) {
				tmp.set_ID_EVENTO(idEvento);
			}
			if (tag1 != null && !"".equals(tag1)) {
				tmp.setTag1(tag1);
			}
			if (tag2 != null && !"".equals(tag2)) {
				tmp.setTag2(tag2);
			}
			String idSessionString = getListIdSessions(tmp);
			bean.set_ID_SESSIONE(idSessionString);
		}
		String querySelect = bean.createSelectByTag();
		return getDatasFromQuery(bean, querySelect);
	}

	/**
	 * Unlike getRelazioniVisibili, this sets all three values even when they are null or empty.
	 */
	public String getListIdSessions(String ID_EVENTO, String tag1, String tag2) {
		SessioniBean sessioniByTag = new SessioniBean();
		sessioniByTag.set_ID_EVENTO(ID_EVENTO);
		sessioniByTag.setTag1(tag1);
		sessioniByTag.setTag2(tag2);
		return getListIdSessions(sessioniByTag);
	}

	/**
	 * Runs the session bean's tag query and joins the resulting session ids.
	 */
	public String getListIdSessions(SessioniBean sessioniByTag) {
		String querySelect = sessioniByTag.createSelectByTag();
		ArrayList<BeanInterface> id = getDatasFromQuery(sessioniByTag, querySelect);
		return getIdSessionString(id);
	}

	/**
	 * Joins with ", ", so ids 3, 5 and 9 give "3, 5, 9", and an empty list gives "".
	 */
	private String getIdSessionString(ArrayList<BeanInterface> id) {
		StringBuilder result = new StringBuilder();
		for (BeanInterface beanInterface : id) {
			result.append((result.length() == 0) ? "" : ", ");
			result.append(((SessioniBean) beanInterface).get_ID_SESSIONE());
		}
		return result.toString();
	}

	private static String getDBName() {
		return "tc.db";
	}

	/**
	 * Raising this number makes existing installs run onUpgrade, so each new schema step needs a
	 * block there and matching create strings for onCreate.
	 */
	private static int getDBVersion() {
		return 17;
	}
}
