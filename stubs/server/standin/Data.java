/*
 * Stand-in for the app's server and the YouTube Data API, for local runs and tests:
 * the data set and the in-memory state that the requests change.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Everything the stand-in knows, loaded from data/standin-data.txt and changed by requests. */
final class Data {
    static final String IMAGES = "http://203.0.113.10/~recipes/images/";
    static final String NOIMAGE = "http://cookbook.example/images/noimage.jpg";

    static final class Category { String id, title, image; }
    static final class Finder { String section, ing, label, image; }
    static final class User { String email, name, photo; }

    /** A server recipe (id > 100000). Ingredients and directions are stored as "a<br>b<br>". */
    static final class Recipe {
        int id, minutes, favcount;
        String name, image, duration, servings, calories, nutrition, ingredients, directions, author;
        List<String> categories, finder;
    }

    /** A user recipe (id 2..99999). */
    static final class UserRecipe {
        int id, favcount, views;
        String email, ownerName, ownerPhoto, name, image, servings, duration, ingredients, directions,
                categories, calories, nutrition, ln;
    }

    static final class Photo { int id, recipeId, status; String image, username, usermail, userphoto, lang; }

    static final class Comment {
        int id, status, reports;
        String recipeId, msg, photo, name, email, lang;
    }

    static final class Video { String id, title, desc, author, authorImage; boolean recommended; }

    final List<String[]> regions = new ArrayList<>();
    String defaultRegion = "EU";
    final List<User> users = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final List<Finder> finder = new ArrayList<>();
    final List<Recipe> recipes = new ArrayList<>();
    final List<UserRecipe> userRecipes = new ArrayList<>();
    final List<Photo> photos = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Video> videos = new ArrayList<>();   // newest first
    // Logs: favourites as "userid|recipeid", bug reports and comment reports as text.
    final Set<String> favourites = new LinkedHashSet<>();
    final List<String> bugReports = new ArrayList<>();
    final List<String> commentReports = new ArrayList<>();
    int nextUserRecipeId = 2, nextPhotoId = 1, nextCommentId = 1;

    static Data load(Path file) throws IOException {
        Data d = new Data();
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                d.add(f);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
        return d;
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "region" -> {
                need(f, 3);
                if (f[1].equals("*")) defaultRegion = f[2]; else regions.add(new String[] {f[1], f[2]});
            }
            case "user" -> {
                need(f, 4);
                User u = new User();
                u.email = f[1]; u.name = f[2]; u.photo = image("users", f[3]);
                users.add(u);
            }
            case "category" -> {
                need(f, 4);
                Category c = new Category();
                c.id = f[1]; c.title = f[2]; c.image = image("categories", f[3]);
                categories.add(c);
            }
            case "finder" -> {
                need(f, 5);
                Finder i = new Finder();
                i.section = f[1]; i.ing = f[2]; i.label = f[3]; i.image = image("finder", f[4]);
                finder.add(i);
            }
            case "recipe" -> {
                need(f, 14);
                Recipe r = new Recipe();
                r.id = Integer.parseInt(f[1]);
                if (r.id <= 100000) throw new IllegalArgumentException("server recipe ids are > 100000");
                r.name = f[2]; r.image = image("recipes", f[3]); r.duration = f[4];
                r.minutes = Integer.parseInt(f[4].replaceAll("\\D.*", ""));
                r.servings = f[5]; r.calories = f[6]; r.nutrition = nutrition(f[7].replace(";", "<br>"));
                r.ingredients = lines(f[8].replace(";", "\n")); r.directions = lines(f[9].replace(";", "\n"));
                r.categories = items(f[10]); r.finder = items(f[11]);
                r.author = f[12]; r.favcount = Integer.parseInt(f[13]);
                recipes.add(r);
            }
            case "myrecipe" -> {
                need(f, 15);
                UserRecipe r = new UserRecipe();
                r.id = Integer.parseInt(f[1]);
                if (r.id < 2 || r.id > 99999) throw new IllegalArgumentException("user recipe ids are 2..99999");
                r.email = f[2];
                User u = user(f[2]);
                r.ownerName = u == null ? "" : u.name; r.ownerPhoto = u == null ? "" : u.photo;
                r.name = f[3]; r.image = f[4].equals("noimage") ? NOIMAGE : image("myrecipes", f[4]);
                r.servings = f[5]; r.duration = f[6];
                r.ingredients = lines(f[7].replace(";", "\n")); r.directions = lines(f[8].replace(";", "\n"));
                r.categories = String.join(",", items(f[9])); r.calories = f[10];
                r.nutrition = nutrition(f[11].replace(";", "<br>")); r.ln = f[12];
                r.favcount = Integer.parseInt(f[13]); r.views = Integer.parseInt(f[14]);
                userRecipes.add(r);
                nextUserRecipeId = Math.max(nextUserRecipeId, r.id + 1);
            }
            case "photo" -> {
                need(f, 7);
                Photo p = new Photo();
                p.id = Integer.parseInt(f[1]); p.recipeId = Integer.parseInt(f[2]); p.image = image("photos", f[3]);
                User u = user(f[4]);
                p.usermail = f[4]; p.username = u == null ? "" : u.name; p.userphoto = u == null ? "" : u.photo;
                p.status = Integer.parseInt(f[5]); p.lang = f[6];
                photos.add(p);
                nextPhotoId = Math.max(nextPhotoId, p.id + 1);
            }
            case "comment" -> {
                need(f, 7);
                Comment c = new Comment();
                c.id = Integer.parseInt(f[1]); c.recipeId = f[2]; c.msg = f[3]; c.email = f[4];
                User u = user(f[4]);
                c.name = u == null ? "" : u.name; c.photo = u == null ? "" : u.photo;
                c.status = Integer.parseInt(f[5]); c.lang = f[6];
                comments.add(c);
                nextCommentId = Math.max(nextCommentId, c.id + 1);
            }
            case "video" -> {
                need(f, 7);
                Video v = new Video();
                v.id = f[1]; v.title = f[2]; v.desc = f[3]; v.author = f[4];
                v.authorImage = f[5].isEmpty() ? "" : image("authors", f[5]);
                v.recommended = f[6].equals("y");
                videos.add(v);
            }
            default -> throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private static void need(String[] f, int n) {
        if (f.length != n) throw new IllegalArgumentException(f[0] + " needs " + n + " fields, has " + f.length);
    }

    static String image(String kind, String name) { return IMAGES + kind + "/" + name + ".jpg"; }

    /** "a, b,,c" -> [a, b, c] */
    static List<String> items(String s) {
        return Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).toList();
    }

    /** Splits on newlines and <br>, trims, drops blanks; gives "a<br>b<br>" (or "" when empty). */
    static String lines(String s) {
        StringBuilder b = new StringBuilder();
        for (String x : s.split("\\r\\n|\\r|\\n|<br\\s*/?>|<BR\\s*/?>")) {
            if (!x.isBlank()) b.append(x.trim()).append("<br>");
        }
        return b.toString();
    }

    /** Exactly 8 values joined by <br>; blanks become "-". */
    static String nutrition(String s) {
        String[] v = s.split("<br>", -1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            String x = i < v.length ? v[i].trim() : "";
            b.append(i > 0 ? "<br>" : "").append(x.isEmpty() ? "-" : x);
        }
        return b.toString();
    }

    User user(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    Recipe recipe(String id) {
        for (Recipe r : recipes) if (String.valueOf(r.id).equals(id.trim())) return r;
        return null;
    }

    UserRecipe userRecipe(String id) {
        for (UserRecipe r : userRecipes) if (String.valueOf(r.id).equals(id.trim())) return r;
        return null;
    }

    String region(String address) {
        for (String[] r : regions) if (address.startsWith(r[0])) return r[1];
        return defaultRegion;
    }
}
