/*
 * Reads stamp and variety rows from one SQLite table through DAOHelper. open must run before any
 * query, because queries use the database handle it stores. Each query walks its cursor from front
 * to back, turns every row into an object built in column order, and closes the cursor before
 * returning. A change to a select list must therefore be matched in the constructor call that
 * reads it.
 */
package com.selvilia.selvilia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DAOConnection
{
	private final DAOHelper daoHelper;
	private final Context context;
	private SQLiteDatabase database;

	public DAOConnection(Context context)
	{
		this.context = context;
		this.daoHelper = new DAOHelper(this.context);
	}

	public boolean goingToCreate()
	{
		return this.daoHelper.goingToCreate();
	}

	public boolean goingToUpdate()
	{
		return this.daoHelper.goingToUpdate();
	}

	public void open()
	{
		this.database = this.daoHelper.getReadableDatabase();
	}

	public void close()
	{
		this.daoHelper.close();
	}

	/**
	 * Forces getReadableDatabase to run once and then releases the connection, without querying.
	 */
	public void touch()
	{
		open();
		close();
	}

	// Logs varieties of the same stamp that share the same bounds
	public void checkDuplicates()
	{
		Cursor cursor = this.database.rawQuery
				(
						"select distinct country, category, stamp from varieties",
						null
				);
		if (cursor.moveToFirst())
			while (!cursor.isAfterLast())
			{
				int country = cursor.getInt(0);
				int category = cursor.getInt(1);
				int stamp = cursor.getInt(2);
				List<Variety> varieties = getVarieties(country, category, stamp);
				// Each pair is compared once because index2 starts after index1, so three
				// identical varieties log three pairs. Issue and year are not in the key, so
				// varieties from different issues that share a stamp number are compared together;
				// bounds are matched by exact float equality.
				for (int index1 = 0 ; index1 < varieties.size() ; index1++)
					for (int index2 = index1 + 1 ; index2 < varieties.size() ; index2++)
						if (varieties.get(index2).getTop() == varieties.get(index1).getTop() &&
							varieties.get(index2).getRight() == varieties.get(index1).getRight() &&
							varieties.get(index2).getBottom() == varieties.get(index1).getBottom() &&
							varieties.get(index2).getLeft() == varieties.get(index1).getLeft())
						Log.d("", String.format("%d -> %d -> %d -> %s+%s", country, category, stamp, varieties.get(index1).getVariety(), varieties.get(index2).getVariety()));
				cursor.moveToNext();
			}
		cursor.close();
	}

	public List<Integer> getCountries()
	{
		List<Integer> countries = new ArrayList<Integer>();
		Cursor cursor = this.database.rawQuery
				(
						"select country from varieties group by country",
						null
				);
		if (cursor.moveToFirst())
			while (!cursor.isAfterLast())
			{
				countries.add(Integer.valueOf(cursor.getInt(0)));
				cursor.moveToNext();
			}
		cursor.close();
		return countries;
	}

	public List<Stamp> getStamps(int country)
	{
		List<Stamp> stamps = new ArrayList<Stamp>();
		Cursor cursor = this.database.rawQuery
				(
						"select country, category, issue, year, stamp from varieties where country = ? group by country, category, issue, year, stamp",
						new String[] { Integer.toString(country) }
				);
		if (cursor.moveToFirst())
			while (!cursor.isAfterLast())
			{
				Stamp stamp = new Stamp
						(
							cursor.getInt(0),
							cursor.getInt(1),
							cursor.getInt(2),
							cursor.getInt(3),
							cursor.getInt(4)
						);
				stamps.add(stamp);
				cursor.moveToNext();
			}
		cursor.close();
		return stamps;
	}
	public List<Variety> getVarieties(int country, int category, int stamp)
	{
		List<Variety> varieties = new ArrayList<Variety>();
		// Filters on country, category and stamp only. The bounds are read in top, right, bottom,
		// left order, unlike the top, bottom, left, right order of Area's constructor, and are
		// passed to Variety as floats with detail and the Context.
		Cursor cursor = this.database.rawQuery
				(
						"select variety, top, right, bottom, left, detail from varieties where country = ? and category = ? and stamp = ?",
						new String[] { Integer.toString(country), Integer.toString(category), Integer.toString(stamp) }
				);
		if (cursor.moveToFirst())
			while (!cursor.isAfterLast())
			{
				Variety variety = new Variety
						(
							context,
							cursor.getString(0),
							cursor.getFloat(1),
							cursor.getFloat(2),
							cursor.getFloat(3),
							cursor.getFloat(4),
							cursor.getInt(5)
						);
				varieties.add(variety);
				cursor.moveToNext();
			}
		cursor.close();
		return varieties;
	}

}
