/*
 * Backs a list view of matched user profiles: it keeps its own shallow copy of the profile list,
 * filters that copy by name, sorts it in one of five orders, and renders each row with a name, a
 * subtitle and a rounded profile picture loaded through Picasso. The order chosen in filterAndSort
 * is stored in sortMode and read back by getView, so the subtitle follows the last sort applied.
 * One static lock, shared by every instance, guards the list while it is filtered, sorted,
 * replaced or read for a row. setItems only swaps the list; order and filtering come from a later
 * filterAndSort or filter call.
 */
package com.quavira.studio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.icu.text.Collator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import com.quavira.studio.Putong.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.ocpsoft.prettytime.PrettyTime;

public class MatchListAdapter extends BaseAdapter {
    /**
     * Sort orders offered by the spinner; fromIndex and toIndex map them to and from spinner
     * positions 0 to 4 in declaration order.
     */
    public enum SortMode {
        DATE_LAST_SEEN, DISTANCE_MODE, NAME_MODE, AGE_MODE, SIGNUP_DATE;


        /**
         * Create SortMode from spinner indexer
         */
        public static SortMode fromIndex(int selected) {
            SortMode retval;

            // Any position outside 0 to 4, such as -1 or 5, falls back to DATE_LAST_SEEN.
            switch (selected) {
                case 0:
                    retval = DATE_LAST_SEEN;
                    break;
                case 1:
                    retval = DISTANCE_MODE;
                    break;
                case 2:
                    retval = NAME_MODE;
                    break;
                case 3:
                    retval = AGE_MODE;
                    break;
                case 4:
                    retval = SIGNUP_DATE;
                    break;
                default:
                    retval = DATE_LAST_SEEN;
            }

            return retval;
        }

        /**
         * Convert sort mode to an index number
         */
        public static Integer toIndex(SortMode selected) {
            Integer idx;

            // Inverse of fromIndex, so fromIndex(toIndex(m)) returns m for every mode; filter
            // relies on this to re-apply the current mode. A null argument throws when the switch
            // reads it.
            switch (selected) {
                case DATE_LAST_SEEN:
                    idx = 0;
                    break;
                case DISTANCE_MODE:
                    idx = 1;
                    break;
                case NAME_MODE:
                    idx = 2;
                    break;
                case AGE_MODE:
                    idx = 3;
                    break;
                case SIGNUP_DATE:
                    idx = 4;
                    break;
                default:
                    idx = 0;
            }

            return idx;
        }
    }

    /**
     * Caches the three child views of a row so recycled rows skip findViewById; getView stores it
     * as the row view's tag.
     */
    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView pictureView;
    }

    private Context context;

    /**
     * Use this data array to display user's match
     */
    public ArrayList<UserProfile> items;


    private LayoutInflater inflater;

    /**
     * Holds the sorting order in between refreshes
     */
    public SortMode sortMode;
    private Locale locale;
    /**
     * Set once in the constructor from the device language; getView then formats relative times
     * with a zh PrettyTime instead of an en one, and a later language change does not update it.
     */
    private Boolean chinese;

    /**
     * Static, so every adapter instance shares this one lock; it serializes filtering, sorting,
     * replacing the list and rendering a row, so getView reads a profile only between those steps.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * A null list leaves items null, which getCount reports as zero rows. A non-null list is
     * cloned, so later filtering and sorting shrink and reorder the copy, not the caller's list;
     * the profile objects themselves are shared.
     */
    public MatchListAdapter(Context context, LayoutInflater inflater, ArrayList<UserProfile> userProfiles) {
        this.context = context;
        if (userProfiles != null) {
            items = (ArrayList<UserProfile>) userProfiles.clone();
        }

        this.inflater = inflater;

        sortMode = SortMode.DATE_LAST_SEEN;

        // Determine user's region to format dates and time properly
        locale = this.context.getResources().getConfiguration().locale;
        // Compares only the language code, so any zh region or script variant counts as Chinese.
        chinese = locale.getLanguage().equals(new Locale("zh").getLanguage());
    }

    /**
     * Call this function when user filters the match list
     * @param sortIndex index of the sort mode to apply
     * @param filterText text the names have to contain, or null to keep all items
     */
    public void filterAndSort(Integer sortIndex, String filterText) {
        // Filter by filterText
        if (items != null && filterText != null) {
            // Removal is destructive: profiles whose names lack filterText are dropped from items
            // and return only when setItems supplies a fresh list. The test is a case-insensitive
            // substring match, so an empty filterText keeps every profile and "an" keeps both
            // "Anna" and "Joan".
            lock.lock();
            try {
                Iterator<UserProfile> it = items.iterator();
                while (it.hasNext()) {
                    UserProfile p = it.next();
                    if (!p.name.toLowerCase().contains(filterText.toLowerCase())) {
                        it.remove();
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        // sortIndex is unboxed here, so it must not be null; the mode is stored before sorting, so
        // getView uses it even when items is null.
        sortMode = SortMode.fromIndex(sortIndex);
        switch (sortMode) {
            case DATE_LAST_SEEN:
                // Sort the matched user according to their last seen
                Comparator<UserProfile> comparUpdatedTime = new Comparator<UserProfile>() {
                    public int compare(UserProfile left, UserProfile right) {
                        return compareByDate(left, right);
                    }

                    public int compareByDate(UserProfile left, UserProfile right) {
                        // Arguments are reversed, so the most recently updated profile sorts
                        // first.
                        return right.updatedTime.compareTo(left.updatedTime);
                    }
                };

                if (items == null) {
                    break;
                }

                lock.lock();

                try {
                    Collections.sort(items, comparUpdatedTime);
                } finally {
                    // Released in finally so a comparator that throws, for example on a null date,
                    // does not leave the lock held for every adapter.
                    lock.unlock();
                }

                break;
            case DISTANCE_MODE:
                // Sort the matched user according to their relative distance
                Comparator<UserProfile> comparDistance = new Comparator<UserProfile>() {
                    public int compare(UserProfile left, UserProfile right) {
                        return compareByDistance(left, right);
                    }

                    public int compareByDistance(UserProfile left, UserProfile right) {
                        // Nearest first; equal distances fall back to updatedTime ascending, which
                        // puts the profile updated longer ago first.
                        int retval = left.distance.compareTo(right.distance);
                        if (retval == 0) {
                            retval = left.updatedTime.compareTo(right.updatedTime);
                        }
                        return retval;
                    }
                };

                if (items == null) {
                    break;
                }

                lock.lock();

                try {
                    Collections.sort(items, comparDistance);
                } finally {
                    lock.unlock();
                }

                break;
            case NAME_MODE:
                // Sort the matched user alphabetically according to their names
                NameComparator nc = new NameComparator();
                if (items == null) {
                    break;
                }

                lock.lock();

                try {
                    Collections.sort(items, nc);
                } finally {
                    lock.unlock();
                }

                break;
            case AGE_MODE:
                Comparator<UserProfile> comparAge = new Comparator<UserProfile>() {
                    public int compare(UserProfile left, UserProfile right) {
                        return compareByAge(left, right);
                    }

                    public int compareByAge(UserProfile left, UserProfile right) {
                        // Youngest first, with the same ascending updatedTime tie-break as the
                        // distance order.
                        int retval = left.age.compareTo(right.age);
                        if (retval == 0) {
                            retval = left.updatedTime.compareTo(right.updatedTime);
                        }
                        return retval;
                    }
                };

                if (items == null) {
                    break;
                }

                lock.lock();

                try {
                    Collections.sort(items, comparAge);
                } finally {
                    lock.unlock();
                }

                break;

            case SIGNUP_DATE:
                Comparator<UserProfile> comparCreatedTime = new Comparator<UserProfile>() {
                    public int compare(UserProfile left, UserProfile right) {
                        return compareBySignup(left, right);
                    }

                    public int compareBySignup(UserProfile left, UserProfile right) {
                        // Reversed like the last-seen order, so the newest signup comes first.
                        return right.createdTime.compareTo(left.createdTime);
                    }
                };

                if (items == null) {
                    break;
                }

                lock.lock();

                try {
                    Collections.sort(items, comparCreatedTime);
                } finally {
                    lock.unlock();
                }
                break;
            default:
                break;
        }

    }

    public void filter(String filterText) {
        // Re-runs filterAndSort with the current mode converted back to its index, so it narrows
        // the already filtered list further and re-sorts it.
        filterAndSort(SortMode.toIndex(sortMode), filterText);
    }

    /**
     * Set the underlying data set for the adapter to display
     */
    public void setItems(ArrayList<UserProfile> userProfiles) {
        // Copy the elements rather than adding the reference
        lock.lock();

        try {
            // Replaces rather than merges: earlier filtering is lost with the old list, and the
            // new copy keeps the caller's order until the next sort. userProfiles must not be
            // null, since clone is called on it.
            items = (ArrayList<UserProfile>) userProfiles.clone();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // position must be below getCount() and items non-null, as the list is read directly.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever the list is filtered or re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Recycled rows arrive with a ViewHolder in their tag; only fresh rows are inflated and
        // looked up.
        if (convertView == null) {
            holder = new ViewHolder();

            // Grab a new view from the system
            convertView = inflater.inflate(R.layout.layout_match_cell, parent, false);

            holder.titleView = convertView.findViewById(R.id.main_label);
            holder.subtitleView = convertView.findViewById(R.id.small_label);
            holder.pictureView = convertView.findViewById(R.id.profil_picture_84);

            convertView.setTag(holder);
        } else {
            // View already exists. Just use the underlying view
            holder = (ViewHolder) convertView.getTag();
        }

        // Held while the profile is read and its subtitle and picture request are set up, so a
        // concurrent sort or setItems cannot change which profile sits at position meanwhile.
        lock.lock();

        try {
            // Read a specific item and render it
            UserProfile userProfile = (UserProfile) getItem(position);
            if (userProfile != null) {
                String subtitle = "";

                switch (sortMode) {
                    // Name order has no subtitle of its own and shows the same last-seen text as
                    // DATE_LAST_SEEN.
                    case NAME_MODE:
                    case DATE_LAST_SEEN:
                        // Calculate the time elapsed since updated
                        Date now = new Date();
                        long elapsed = now.getTime() - userProfile.updatedTime.getTime();

                        // elapsed is in milliseconds, so 60000 is one minute: an update 5 minutes
                        // ago shows TXT_VERY_RECENT, 20 minutes shows TXT_RECENT, and 45 minutes
                        // falls through to PrettyTime's relative text.
                        if (elapsed < 10 * 60000) {
                            // < 10 minutes
                            subtitle = context.getString(R.string.TXT_VERY_RECENT);
                        } else if (elapsed < 30 * 60000) {
                            // < 30 minutes
                            subtitle = context.getString(R.string.TXT_RECENT);
                        } else {
                            PrettyTime p;
                            if (chinese) {
                                p = new PrettyTime(new Date(), new Locale("zh"));
                            } else {
                                p = new PrettyTime(new Date(), new Locale("en"));
                            }

                            subtitle = p.format(userProfile.updatedTime);
                        }

                        break;
                    // Below 1000 the raw distance fills the meter template; from 1000 up it is
                    // divided by 1000 for the kilometre template, so the unit switches exactly at
                    // 1000.
                    case DISTANCE_MODE:
                        // convert to user's locale unit
                        if (userProfile.distance < 1000) {
                            subtitle = String.format(context.getString(R.string.TXT_DISTANCE_M_TEMPLATE), userProfile.distance);
                        } else {
                            subtitle = String.format(context.getString(R.string.TXT_DISTANCE_KM_TEMPLATE), userProfile.distance / 1000);
                        }
                        break;
                    case AGE_MODE:
                        subtitle = String.format(context.getString(R.string.TXT_AGE_TEMPLATE), userProfile.age);
                        break;
                    case SIGNUP_DATE:
                        // Signup time always goes through PrettyTime, with no recent-minutes
                        // shortcut.
                        PrettyTime p;
                        if (chinese) {
                            p = new PrettyTime(new Date(), new Locale("zh"));
                        } else {
                            p = new PrettyTime(new Date(), new Locale("en"));
                        }

                        subtitle = p.format(userProfile.createdTime);
                        break;
                    default:
                        break;
                }

                holder.subtitleView.setText(subtitle);
                holder.titleView.setText(userProfile.name);

                // Needs at least one URL and one file name; otherwise no picture request is made
                // for this row.
                if (1 <= userProfile.pictureUrls.size() && 1 <= userProfile.pictureNames.size()) {
                    // check if cached file exists
                    File picture_file = new File(context.getFilesDir(), userProfile.pictureNames.get(0));
                    // The cached copy is looked up in the app's private files directory under the
                    // first picture name.
                    if (picture_file.exists()) {
                        // load into holder.pictureView
                        Picasso.get().load(picture_file)
                                .transform(new RoundedTransform())
                                .into(holder.pictureView);
                    } else {
                        // With no cached file, loadPicture is called for picture 0 and the first
                        // URL is handed to Picasso in the same pass.
                        userProfile.loadPicture(context, 0);

                        Picasso.get().load(userProfile.pictureUrls.get(0))
                                .transform(new RoundedTransform())
                                .into(holder.pictureView);
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        return convertView;
    }

    /**
     * Nested class to facilitate picasso rounded corner image view
     */
    public class RoundedTransform implements Transformation {
        /**
         * Corner radius in pixels of the source bitmap, used for both axes.
         */
        private final int radius;
        private final int padding;

        public RoundedTransform() {
            this.radius = 160;
            this.padding = 0;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            BitmapShader shader;
            // CLAMP repeats edge pixels, but with zero padding the rectangle drawn below matches
            // the bitmap exactly, so only the rounded mask shows.
            shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            Paint paint = new Paint();
            paint.setShader(shader);
            paint.setAntiAlias(true);

            Bitmap.Config config = source.getConfig();
            // Without a config no bitmap of the same format can be created, so the source is
            // returned unrounded.
            if (config != null) {
                Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                        config);

                Canvas canvas = new Canvas(output);
                canvas.drawRoundRect(new RectF(padding, padding, source.getWidth() + padding, source.getHeight() + padding), radius, radius, paint);

                // Picasso requires a transformation that returns a new bitmap to recycle the
                // source it was given.
                if (source != output) {
                    source.recycle();
                }

                return output;
            }
            return source;
        }

        @Override
        public String key() {
            // Picasso folds this key into its cache key; one constant key is enough because radius
            // and padding are fixed.
            return "rounded";
        }
    }

    public class NameComparator implements Comparator<UserProfile> {
        /**
         * Orders names by Simplified Chinese collation regardless of the device locale; SECONDARY
         * strength ignores case, so "anna" and "Anna" compare equal while accented letters still
         * differ.
         */
        private final Collator collator = Collator.getInstance( Locale.SIMPLIFIED_CHINESE );

        public NameComparator() {
            collator.setStrength( Collator.SECONDARY);
        }

        public int compare(UserProfile left, UserProfile right) {
            return compareByName(left, right);
        }

        public int compareByName(UserProfile left, UserProfile right) {
            return collator.compare(left.name, right.name );
        }
    }
}
