/*
 * Keeps the app's local data in one SQLite database with six tables: favorite recipes,
 * shopping-list ingredients grouped by recipe id, stored responses keyed by URL, bookmarked video
 * stories, past search texts and a table of names. Each public method gets the writable database,
 * runs one insert, update, delete or query, and maps the rows into the app's data classes. Table
 * and column names come from the companion object and are interpolated into the SQL. None of the
 * add methods checks for an existing row, so a caller that wants one row per key must consult the
 * matching count method first.
 */
package com.melvonex.a15minuterecipes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The helper opens or creates the database file named by DATABASE_NAME the first time
 * writableDatabase is read, calling onCreate for a new file and onUpgrade when the stored version
 * is lower than DATABASE_VERSION.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(
    context, DATABASE_NAME, null,
    DATABASE_VERSION
) {
    /**
     * Every statement uses IF NOT EXISTS, so this method can run again from onUpgrade against a
     * database whose tables already exist without raising an error.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // Column order here fixes the positions that getAllFavoriteRecipes and getFavoriteRecipe
        // read with SELECT *: 0 id, 1 name, 2 imageurl, 3 duration, 4 ingrediants, 5 directions, 6
        // servings, 7 calory, 8 nutfacts. The table has no primary key, so several rows may share
        // an id.
        val CREATE_TABLE_RECIPE =
            "CREATE TABLE IF NOT EXISTS $TABLE_Recipe($KEY_ID INTEGER,$KEY_NAME2 TEXT,$KEY_IMG TEXT,$KEY_DUR TEXT,$KEY_ING TEXT,$KEY_DIR TEXT,$KEY_SER TEXT,$KEY_CAL TEXT,$KEY_NUT TEXT)"
        db?.execSQL(CREATE_TABLE_RECIPE)
        // sid is an INTEGER PRIMARY KEY, so SQLite fills it with the rowid on insert, and the
        // queries below use it for newest-first ordering and as the row handle returned by
        // getIngredients.
        val CREATE_TABLE_SHOPPINGLIST =
            "CREATE TABLE IF NOT EXISTS $TABLE_Shoppinglist($KEY_SID2 INTEGER PRIMARY KEY,$KEY_ID2 TEXT,$KEY_NAME2 TEXT,$KEY_ING2 TEXT )"
        db?.execSQL(CREATE_TABLE_SHOPPINGLIST)
        // url has no key or UNIQUE constraint, so adding the same URL twice leaves two rows.
        val CREATE_TABLE_OFFLINESTORE =
            "CREATE TABLE IF NOT EXISTS $TABLE_Offlinestore($KEY_URL3 TEXT,$KEY_RESPONSE3 TEXT)"
        db?.execSQL(CREATE_TABLE_OFFLINESTORE)
        val CREATE_TABLE_KITCHENSTORIES =
            "CREATE TABLE IF NOT EXISTS $TABLE_Kitchenstories($KEY_ID4 INTEGER PRIMARY KEY,$KEY_STORYURL4 TEXT,$KEY_STORYIMGURL4 TEXT,$KEY_AUTHER4 TEXT,$KEY_AUTHERIMG4 TEXT,$KEY_STORYTITLE4 TEXT,$KEY_STORYDESC4 TEXT )"
        db?.execSQL(CREATE_TABLE_KITCHENSTORIES)
        // The UNIQUE constraint on searchtext makes a second insert of the same text fail;
        // SQLiteDatabase.insert reports that by returning -1 instead of throwing, so addSearch
        // leaves the table unchanged.
        val CREATE_TABLE_SEARCHES =
            "CREATE TABLE IF NOT EXISTS $TABLE_Searches($KEY_ID5 INTEGER PRIMARY KEY,$KEY_SEARCHES5 TEXT UNIQUE)"
        db?.execSQL(CREATE_TABLE_SEARCHES)
        val CREATE_TABLE_CROSSTEXT =
            "CREATE TABLE IF NOT EXISTS $TABLE_Crosstext($KEY_ID6 INTEGER PRIMARY KEY,$KEY_NAME6 TEXT)"
        db?.execSQL(CREATE_TABLE_CROSSTEXT)
    }

    /**
     * Rerunning onCreate only adds tables that are missing; tables already present keep their
     * columns and rows.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Every row whose url equals the argument gets the new response; when no row matches, nothing
     * is written, so a URL seen for the first time needs addOfflinestore.
     */
    fun updateResponseOfflinestore(url: String, response: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_RESPONSE3, response)
        // bound arguments need no quote escaping
        db.update(TABLE_Offlinestore, values, "$KEY_URL3 = ?", arrayOf(url));
        db.close()
    }

    /**
     * Doubling each single quote keeps the URL inside the SQL string literal, e.g. a'b becomes
     * 'a''b'. COUNT always yields exactly one row, so moveToFirst succeeds and the result is 0
     * when nothing matches.
     */
    fun responseCountOfflinestore(url: String): Int {
        val url2 = url.replace("'", "''")
        var searchcount = 0
        val db = this.writableDatabase
        val selectQuery = "SELECT COUNT (*) FROM $TABLE_Offlinestore WHERE $KEY_URL3= '$url2'"
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        searchcount = cursor.getInt(0)
        cursor.close();
        return searchcount
    }

    /**
     * Inserts a new row on every call, even for a URL that is already stored.
     */
    fun addOfflinestore(url: String, response: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_URL3, url)
        values.put(KEY_RESPONSE3, response)
        db.insert(TABLE_Offlinestore, null, values)
        db.close()
    }

    /**
     * Returns the response of the first matching row. A matching row must exist, because with an
     * empty result there is no first row to read, so callers check responseCountOfflinestore
     * before calling this.
     */
    fun getResponseOfflinestore(url: String): String {
        val url2 = url.replace("'", "''")
        var mystring = ""
        val db = this.writableDatabase
        val selectQuery = "SELECT $KEY_RESPONSE3 FROM $TABLE_Offlinestore WHERE $KEY_URL3= '$url2'"
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor != null) cursor.moveToFirst()
        mystring = cursor.getString(0)
        cursor.close()
        db.close()
        return mystring
    }

    /**
     * Removes every row for the URL, including duplicates left by repeated adds.
     */
    fun deleteResponseOfflinestore(url: String) {
        val db = this.writableDatabase
        db.delete(TABLE_Offlinestore, "$KEY_URL3 = ?", arrayOf(url));
        db.close()
    }

    fun addVideoBookmark(
        storyurl: String,
        imageurl: String,
        auther: String,
        autherthumb: String,
        title: String,
        desc: String
    ) {
        val db = this.writableDatabase
        val values = ContentValues()
        // getVideoBookmarksCount and deleteVideoBookmark match on the same storyurl column.
        values.put(KEY_STORYURL4, storyurl)
        values.put(KEY_STORYIMGURL4, imageurl)
        values.put(KEY_AUTHER4, auther)
        values.put(KEY_AUTHERIMG4, autherthumb)
        values.put(KEY_STORYTITLE4, title)
        values.put(KEY_STORYDESC4, desc)
        db.insert(TABLE_Kitchenstories, null, values)
        db.close()
    }

    /**
     * Returns how many bookmark rows have this story URL; 0 means it is not bookmarked.
     */
    fun getVideoBookmarksCount(storyurl: String): Int {
        var searchcount = 0
        val db = this.writableDatabase
        val selectQuery = "SELECT COUNT (*) FROM $TABLE_Kitchenstories WHERE $KEY_STORYURL4 = ?"
        val cursor = db.rawQuery(selectQuery, arrayOf(storyurl))
        cursor.moveToFirst()
        searchcount = cursor.getInt(0)
        cursor.close();
        return searchcount
    }

    /**
     * Lists bookmarks newest first by the auto-assigned id. The constructor arguments follow the
     * SELECT list (url, image, title, description, author, author image), not the parameter order
     * of addVideoBookmark, so reordering either side changes which field lands where.
     */
    fun getAllVideoBookmarks(): ArrayList<ItemVideoData> {
        val db = this.writableDatabase
        var selectQuery = ""
        selectQuery =
            "SELECT $KEY_STORYURL4,$KEY_STORYIMGURL4,$KEY_STORYTITLE4,$KEY_STORYDESC4,$KEY_AUTHER4,$KEY_AUTHERIMG4 FROM $TABLE_Kitchenstories ORDER BY $KEY_ID4 DESC"
        val cursor = db.rawQuery(selectQuery, null)
        val items: ArrayList<ItemVideoData> = ArrayList()
        if (cursor.moveToFirst()) {
            do {
                items.add(
                    ItemVideoData(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5)
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close();
        db.close()
        return items
    }

    fun deleteVideoBookmark(storyurl: String) {
        val db = this.writableDatabase
        db.delete(TABLE_Kitchenstories, "$KEY_STORYURL4 = ?", arrayOf(storyurl));
        db.close()
    }

    /**
     * Each call adds one ingredient row under the recipe id, stored as TEXT, with a new sid.
     */
    fun addIngredient(id: String, name: String, ingredient: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_ID2, id)
        values.put(KEY_NAME2, name)
        values.put(KEY_ING2, ingredient)
        db.insert(TABLE_Shoppinglist, null, values)
        db.close()
    }

    /**
     * DISTINCT on id and name collapses the many ingredient rows of one recipe into a single title
     * entry, so a recipe with five ingredients yields one ItemShoppinglistTitleData.
     */
    fun getIngredientTitles(): ArrayList<ItemShoppinglistTitleData> {
        val db = this.writableDatabase
        val selectQuery =
            "SELECT DISTINCT $KEY_ID2,$KEY_NAME2 FROM $TABLE_Shoppinglist ORDER BY $KEY_SID2 DESC"
        val cursor = db.rawQuery(selectQuery, null)
        val items: ArrayList<ItemShoppinglistTitleData> = ArrayList()
        if (cursor.moveToFirst()) {
            do {
                items.add(
                    ItemShoppinglistTitleData(
                        cursor.getString(0),
                        cursor.getString(1)
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close();
        db.close()
        return items
    }

    /**
     * sid is read as text and parsed back to Int; an integer key of 7 comes back as "7" and
     * becomes 7. The bound id is compared against the TEXT column that addIngredient wrote.
     */
    fun getIngredients(id: String): ArrayList<ItemShoppinglistIngredientData> {
        val db = this.writableDatabase
        val selectQuery =
            "SELECT $KEY_SID2,$KEY_ING2 FROM $TABLE_Shoppinglist WHERE $KEY_ID2= ?"
        val cursor = db.rawQuery(selectQuery, arrayOf(id))
        val items: ArrayList<ItemShoppinglistIngredientData> = ArrayList()
        if (cursor.moveToFirst()) {
            do {
                items.add(
                    ItemShoppinglistIngredientData(
                        cursor.getString(0).toInt(),
                        cursor.getString(1)
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close();
        db.close()
        return items
    }

    /**
     * Counts rows with both this recipe id and this exact ingredient text, letting a caller tell
     * whether the ingredient is already listed for that recipe.
     */
    fun ingredientCount(id: String, ingname: String): Int {
        var searchcount = 0
        val db = this.writableDatabase
        val selectQuery =
            "SELECT COUNT (*) FROM $TABLE_Shoppinglist WHERE $KEY_ID2= ? AND $KEY_ING2= ?"
        val cursor = db.rawQuery(selectQuery, arrayOf(id, ingname))
        cursor.moveToFirst()
        searchcount = cursor.getInt(0)
        cursor.close();
        return searchcount
    }

    /**
     * Removes the ingredient from the list under every recipe id, unlike
     * deleteIngredientwithidandingname, which limits the delete to one recipe.
     */
    fun deleteIngredientwithingname(ingredient: String) {
        val db = this.writableDatabase
        db.delete(TABLE_Shoppinglist, "$KEY_ING2 = ?", arrayOf(ingredient));
        db.close()
    }

    fun deleteIngredientwithidandingname(id: String, ingredient: String) {
        val db = this.writableDatabase
        db.delete(TABLE_Shoppinglist, "$KEY_ID2 = ? AND $KEY_ING2 = ?", arrayOf(id, ingredient));
        db.close()
    }

    /**
     * Removes every ingredient row of one recipe, which also drops its entry from
     * getIngredientTitles.
     */
    fun deleteRecipeIngredients(id: String) {
        val db = this.writableDatabase
        db.delete(TABLE_Shoppinglist, "$KEY_ID2 = ?", arrayOf(id));
        db.close()
    }

    /**
     * The literal keys must equal the column names created in onCreate (for example ingrediants
     * and calory); a key with no matching column makes the insert fail and return -1.
     */
    fun addFavoriteRecipe(
        id: Int, name: String, imageurl: String, duration: String, ingredients: String,
        directions: String, servings: String, calories: String, nutfacts: String
    ) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("id", id)
        values.put("name", name)
        values.put("imageurl", imageurl)
        values.put("duration", duration)
        values.put("ingrediants", ingredients)
        values.put("directions", directions)
        values.put("servings", servings)
        values.put("calory", calories)
        values.put("nutfacts", nutfacts)
        db.insert(TABLE_Recipe, null, values)
        db.close()
    }

    /**
     * With no INTEGER PRIMARY KEY, rowid follows insertion order, so rowid DESC lists the most
     * recently added favorite first. The id column is read as text and parsed back to Int.
     */
    fun getAllFavoriteRecipes(): ArrayList<RecipeData> {
        val db = this.writableDatabase
        val selectQuery = "SELECT * FROM $TABLE_Recipe ORDER BY rowid DESC"
        val cursor = db.rawQuery(selectQuery, null)
        val favoriterecipes: ArrayList<RecipeData> = ArrayList()
        if (cursor.moveToFirst()) {
            do {
                favoriterecipes.add(
                    RecipeData(
                        cursor.getString(0).toInt(),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8)
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close();
        db.close()
        return favoriterecipes
    }

    /**
     * Counts all favorite rows, so any duplicate ids are included in the total.
     */
    fun getAllFavoritesCount(): Int {
        var valuecount = 0
        val db = this.writableDatabase
        val selectQuery = "SELECT COUNT (*) FROM $TABLE_Recipe"
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        valuecount = cursor.getInt(0)
        cursor.close();
        return valuecount
    }

    /**
     * The Int id is interpolated directly, so no quoting is needed. At least one row must exist
     * for it, because the first row is read without a check; with duplicates only the first is
     * returned.
     */
    fun getFavoriteRecipe(id: Int): RecipeData {
        val db = this.writableDatabase
        var selectQuery = "SELECT * FROM $TABLE_Recipe WHERE $KEY_ID = $id"
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        val recipe = RecipeData(
            cursor.getString(0).toInt(),
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6),
            cursor.getString(7),
            cursor.getString(8)
        )
        cursor.close();
        db.close()
        return recipe
    }

    /**
     * Returns how many favorite rows carry this id; 0 means the recipe is not a favorite.
     */
    fun getFavoriteCount(recipeid: Int): Int {
        var valuecount = 0
        val db = this.writableDatabase
        val selectQuery = "SELECT COUNT (*) FROM $TABLE_Recipe WHERE $KEY_ID = $recipeid"
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        valuecount = cursor.getInt(0)
        cursor.close();
        return valuecount
    }

    /**
     * Deletes every row with this id, so duplicates added twice both go.
     */
    fun deleteFavoriteRecipe(recipeid: Int) {
        val db = this.writableDatabase
        db.delete(TABLE_Recipe, "$KEY_ID = ?", arrayOf(recipeid.toString()));
        db.close()
    }


    fun addSearch(searchtext: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_SEARCHES5, searchtext)
        db.insert(TABLE_Searches, null, values)
        db.close()
    }


    /**
     * An empty query returns the five most recently stored searches; any other text returns up to
     * five stored searches starting with it, alphabetically. For "pa" the clause becomes LIKE
     * 'pa%', which matches "pasta" and, since SQLite's LIKE ignores ASCII case, "Pancakes". LIMIT
     * 0,5 means offset 0 and at most 5 rows.
     */
    fun getSearchqueries(searchqueri: String): ArrayList<ItemSearchSuggestionData> {
        val searchqueri2 = searchqueri.replace("'", "''")
        val db = this.writableDatabase
        var selectQuery = ""
        if (searchqueri2 == "") {
            selectQuery =
                "SELECT $KEY_SEARCHES5 FROM $TABLE_Searches ORDER BY $KEY_ID5 DESC LIMIT 0,5"
        } else {
            selectQuery =
                "SELECT $KEY_SEARCHES5 FROM $TABLE_Searches WHERE $KEY_SEARCHES5 LIKE '$searchqueri2%'" +
                        " ORDER BY $KEY_SEARCHES5 ASC LIMIT 0,5"
        }
        val cursor = db.rawQuery(selectQuery, null)
        val suggestions: ArrayList<ItemSearchSuggestionData> = ArrayList()
        if (cursor.moveToFirst()) {
            do {
                suggestions.add(
                    ItemSearchSuggestionData(
                        cursor.getString(0)
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close();
        db.close()
        return suggestions
    }

    /**
     * An exact-match count; given the UNIQUE constraint on searchtext, the result is 0 or 1.
     */
    fun getSearchCount(pickupname: String): Int {
        val pickupname2 = pickupname.replace("'", "''")
        var searchcount = 0
        val db = this.writableDatabase
        val selectQuery = "SELECT COUNT (*) FROM $TABLE_Searches WHERE $KEY_SEARCHES5 = '$pickupname2'"
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        searchcount = cursor.getInt(0)
        cursor.close();
        return searchcount
    }


    /**
     * Inserts a name row without checking for duplicates; countCrosstext reports whether the name
     * is already stored.
     */
    fun addCrosstext(name: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME6, name)
        db.insert(TABLE_Crosstext, null, values)
        db.close()
    }

    /**
     * Quotes are doubled as in the other literal-built queries; the count is 0 when the name is
     * absent.
     */
    fun countCrosstext(name: String): Int {
        val name2 = name.replace("'", "''")
        var favoritecount = 0
        val db = this.writableDatabase
        val selectQuery = "SELECT COUNT (*) FROM $TABLE_Crosstext WHERE $KEY_NAME6 = '$name2'"
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        favoritecount = cursor.getInt(0)
        cursor.close();
        return favoritecount
    }

    /**
     * Deletes every row holding this exact name.
     */
    fun deleteCrosstext(name: String) {
        val db = this.writableDatabase
        db.delete(TABLE_Crosstext, "$KEY_NAME6 = ?", arrayOf(name));
        db.close()
    }

    companion object {
        /**
         * Raising this value makes the helper run onUpgrade the next time the database is opened.
         */
        private const val DATABASE_VERSION = 5

        private const val DATABASE_NAME = "recipebase"


        /**
         * Several tables reuse the column names id and name through separate constants; KEY_NAME2
         * names the name column in both the recipe and the shopping list tables.
         */
        private const val TABLE_Recipe = "recipe"
        private const val KEY_ID = "id"
        private const val KEY_NAME2 = "name"
        private const val KEY_IMG = "imageurl"
        private const val KEY_ING = "ingrediants"
        private const val KEY_DIR = "directions"
        private const val KEY_SER = "servings"
        private const val KEY_CAL = "calory"
        private const val KEY_NUT = "nutfacts"
        private const val KEY_DUR = "duration"

        private const val TABLE_Shoppinglist = "shoppinglist"
        private const val KEY_SID2 = "sid"
        private const val KEY_ID2 = "id"
        /**
         * The shopping list column is ingrediant, distinct from the recipe table's ingrediants in
         * KEY_ING, so the two constants cannot be swapped.
         */
        private const val KEY_ING2 = "ingrediant"

        private const val TABLE_Offlinestore = "offlinestore"
        private const val KEY_URL3 = "url"
        private const val KEY_RESPONSE3 = "response"

        private const val TABLE_Kitchenstories = "kitchenstories"
        private const val KEY_ID4 = "id"
        private const val KEY_STORYURL4 = "storyurl"
        private const val KEY_STORYIMGURL4 = "storyimgurl"
        private const val KEY_AUTHER4 = "auther"
        private const val KEY_AUTHERIMG4 = "autherimg"
        private const val KEY_STORYTITLE4 = "storytitle"
        private const val KEY_STORYDESC4 = "storydesc"


        private const val TABLE_Searches = "searches"
        private const val KEY_ID5 = "id"
        private const val KEY_SEARCHES5 = "searchtext"

        private const val TABLE_Crosstext = "crosstext"
        private const val KEY_ID6 = "id"
        private const val KEY_NAME6 = "name"
    }
}
