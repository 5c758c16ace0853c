/*
 * Bundles unrelated helpers around two untyped slots, data and host, which each method casts to
 * the type it needs. The helpers are view searches over a j0 callback using a reused i1_2 flag
 * object, location lookups through a LocationManager, a WorkDatabase tag query, constraint-set XML
 * parsing into a SparseArray, and EXIF reads and writes. What the slots hold decides which methods
 * can run, and any other method throws ClassCastException at its first cast. The two view methods
 * share the i1_2 in data and overwrite its fields on every call.
 */
package app.media

import android.content.Context
import android.content.res.XmlResourceParser
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.util.Log
import android.util.SparseArray
import android.util.Xml
import android.view.View
import androidx.core.location.LocationListenerCompat
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.WorkDatabase
import f1.i1_2
import f1.j0
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import p5.j1_2
import p5.k1_2
import x.n_2

class MediaMetadataHelper {
    /**
     * Read as i1_2 by the view methods, as SparseArray by parseConstraintSet and as ExifInterface
     * by writeDateTime; the second constructor stores a String here, and the no-argument one
     * leaves it null.
     */
    @JvmField
    var data: Any? = null
    /**
     * Read as j0, WorkDatabase, LocationManager or ExifInterface depending on the method; it is
     * public and mutable, so callers may swap it between calls.
     */
    @JvmField
    var host: Any? = null

    constructor() {}
    /**
     * Keeps value in data and owner in host; extra is accepted but not stored.
     */
    constructor(value: String?, owner: v2.a_2?, extra: z3.f_2?) {
        data = value
        host = owner
    }

    /**
     * Sets up the instance for findMatchingView and checkViewVisibility: the callback goes in
     * host, and a fresh i1_2 with a = 0 goes in data, where every later search reuses it.
     */
    constructor(callback: j0?) {
        host = callback
        val flags = i1_2()
        flags.a = 0
        data = flags
    }

    /**
     * Walks indices from fromIndex toward toIndex, excluding toIndex. For each child it fills the
     * shared flags with the callback's two parent values and the child's two values, then tests
     * preferredFlags first and acceptableFlags second, skipping a test whose mask is zero. A
     * preferred hit returns at once, while acceptable hits keep overwriting view, so the last one
     * seen wins. Example: fromIndex 0 and toIndex 3, with children 0 and 2 acceptable and none
     * preferred, returns child 2. Equal indices return null without looking.
     */
    fun findMatchingView(fromIndex: Int, toIndex: Int, preferredFlags: Int, acceptableFlags: Int): View? {
        val flags = data as i1_2
        val callback = host as j0
        val parentStart = callback.d()
        val parentEnd = callback.c()
        // Direction comes from the bounds, so a reversed range scans backwards: 4 down to 1 visits
        // 4, 3 and 2.
        val step = if (toIndex > fromIndex) 1 else -1
        var view: View? = null
        var index = fromIndex
        while (index != toIndex) {
            val child = callback.b.u(index)
            val childStart = callback.b(child)
            val childEnd = callback.a(child)
            // These four fields are overwritten for each child, so afterwards the flags object
            // holds only the last child's values, and flags.a keeps whichever mask was tested
            // last.
            flags.b = parentStart
            flags.c = parentEnd
            flags.d = childStart
            flags.e = childEnd
            if (preferredFlags != 0) {
                flags.a = preferredFlags
                if (flags.a()) {
                    return child
                }
            }
            if (acceptableFlags != 0) {
                flags.a = acceptableFlags
                if (flags.a()) {
                    view = child
                }
            }
            index += step
        }
        return view
    }

    /**
     * A timeout in options.a of zero or less throws j1_2 at once without suspending. That j1_2,
     * and any j1_2 surfacing from the timed request inside the try, is rethrown as q4.d_2 with the
     * original as cause; other exceptions pass through unchanged.
     */
    @Throws(q4.d_2::class)
    suspend fun requestLocation(options: q4.h): Location {
        try {
            val timeMillis = options.a
            if (timeMillis > 0) {
                // Runs the location request with the configured timeout
                return suspendCoroutineUninterceptedOrReturn<Location> { continuation ->
                    p5.t_2.o(k1_2(timeMillis, continuation), io.ionic.libs.ioncameralib.view.i(this, options, null, 1))
                }
            }
            // Example: options.a = 0 skips the branch, lands here, and leaves the method as q4.d_2
            // "Location request timed out".
            throw j1_2("Timed out immediately", null)
        } catch (e: j1_2) {
            throw q4.d_2("Location request timed out", e)
        }
    }

    /**
     * Returns each distinct tag stored for the work spec id, in cursor order; an unknown id gives
     * an empty list.
     */
    fun getTagsForWorkSpec(workSpecId: String): ArrayList<String> {
        val acquire = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1).apply { bindString(1, workSpecId) }
        val workDatabase = host as WorkDatabase
        // Room's check that this blocking query is not made inside a suspending transaction; it
        // throws if it is.
        workDatabase.assertNotSuspendingTransaction()
        val query = workDatabase.query(acquire)
        try {
            val arrayList = ArrayList<String>(query.count)
            while (query.moveToNext()) {
                arrayList.add(query.getString(0))
            }
            return arrayList
        } finally {
            query.close()
            acquire.release()
        }
    }

    /**
     * Takes the newer of the GPS and network last-known fixes and returns it only if its age is
     * below options.b milliseconds. Example: with now at 10_000 and the fix time at 7_000, the age
     * is 3_000, so options.b 5_000 returns the fix, but options.b 3_000 gives null because the
     * test is strict. If both providers return null, so does this method.
     */
    fun getRecentLocation(options: q4.h): Location? {
        val locationManager = host as LocationManager
        val locations = arrayOf(
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        )
        // On equal times maxByOrNull keeps the first element, so GPS wins ties.
        val lastLocation = locations.filterNotNull().maxByOrNull { it.time }
        return if (lastLocation != null && System.currentTimeMillis() - lastLocation.time < options.b) {
            lastLocation
        } else {
            null
        }
    }

    /**
     * Repeats one step of findMatchingView for a single view with the fixed mask 24579, returning
     * flags.a()'s answer directly.
     */
    fun checkViewVisibility(view: View): Boolean {
        val flags = data as i1_2
        val callback = host as j0
        val parentStart = callback.d()
        val parentEnd = callback.c()
        val childStart = callback.b(view)
        val childEnd = callback.a(view)
        flags.b = parentStart
        flags.c = parentEnd
        flags.d = childStart
        flags.e = childEnd
        flags.a = 24579
        return flags.a()
    }

    /**
     * Finds the root tag's id attribute and resolves it, then reads child tags until the closing
     * ConstraintSet or the end of the document. The built n_2 is stored in data, a SparseArray,
     * under that id. Only the first id attribute is used; without one nothing is stored and the
     * parser is not advanced.
     */
    fun parseConstraintSet(context: Context, xmlResourceParser: XmlResourceParser) {
        var constraint: x.i?
        var id : Int
        val constraintSet = n_2()
        val attributeCount = xmlResourceParser.attributeCount
        var index = 0
        while (index < attributeCount) {
            val attributeName = xmlResourceParser.getAttributeName(index)
            val attributeValue = xmlResourceParser.getAttributeValue(index)
            if (attributeName != null && attributeValue != null && "id" == attributeName) {
                // A value containing '/', such as "@+id/start", is looked up by the name after the
                // slash among this package's id resources.
                if (attributeValue.contains("/")) {
                    id = context.resources.getIdentifier(attributeValue.substring(attributeValue.indexOf('/') + 1), "id", context.packageName)
                } else {
                    id = -1
                }
                // Otherwise the first character is dropped and the rest is parsed as an integer,
                // so "@17" gives 17. A non-numeric rest throws NumberFormatException out of the
                // method, and a one-character value is logged and keeps -1 as the key.
                if (id == -1) {
                    if (attributeValue.length > 1) {
                        id = Integer.parseInt(attributeValue.substring(1))
                    } else {
                        Log.e("ConstraintLayoutStates", "error in parsing id")
                    }
                }
                // Tracks the open Constraint, ConstraintOverride, Guideline or Barrier tag, to
                // which nested tags attach.
                constraint = null
                try {
                    // Parsing continues from the parser's current event rather than restarting the
                    // document.
                    var eventType = xmlResourceParser.eventType
                    while (true) {
                        if (eventType == XmlPullParser.END_DOCUMENT) {
                            break
                        }
                        when (eventType) {
                            XmlPullParser.START_DOCUMENT -> {
                                xmlResourceParser.name
                            }

                            XmlPullParser.START_TAG -> {
                                when (xmlResourceParser.name) {
                                    "Constraint" -> {
                                        constraint = n_2.d(context, Xml.asAttributeSet(xmlResourceParser), false)
                                    }

                                    "ConstraintOverride" -> {
                                        // The true argument is the only difference from a plain
                                        // Constraint tag.
                                        constraint = n_2.d(context, Xml.asAttributeSet(xmlResourceParser), true)
                                    }

                                    "Guideline" -> {
                                        constraint = n_2.d(context, Xml.asAttributeSet(xmlResourceParser), false)
                                        constraint.d.a = true
                                    }

                                    "Barrier" -> {
                                        constraint = n_2.d(context, Xml.asAttributeSet(xmlResourceParser), false)
                                        constraint.d.h0 = 1
                                    }

                                    "Layout" -> {
                                        // Layout, Motion, PropertySet, Transform and the custom
                                        // tags need an open constraint; outside one, the
                                        // RuntimeException names the parser line.
                                        if (constraint == null) {
                                            throw RuntimeException("XML parser error must be within a Constraint ${xmlResourceParser.lineNumber}")
                                        }
                                        constraint.d.a(context, Xml.asAttributeSet(xmlResourceParser))
                                    }

                                    "Motion" -> {
                                        if (constraint == null) {
                                            throw RuntimeException("XML parser error must be within a Constraint ${xmlResourceParser.lineNumber}")
                                        }
                                        constraint.c.a(context, Xml.asAttributeSet(xmlResourceParser))
                                    }

                                    "PropertySet" -> {
                                        if (constraint == null) {
                                            throw RuntimeException("XML parser error must be within a Constraint ${xmlResourceParser.lineNumber}")
                                        }
                                        constraint.b.a(context, Xml.asAttributeSet(xmlResourceParser))
                                    }

                                    "Transform" -> {
                                        if (constraint == null) {
                                            throw RuntimeException("XML parser error must be within a Constraint ${xmlResourceParser.lineNumber}")
                                        }
                                        constraint.e.a(context, Xml.asAttributeSet(xmlResourceParser))
                                    }

                                    "CustomAttribute", "CustomMethod" -> {
                                        if (constraint == null) {
                                            throw RuntimeException("XML parser error must be within a Constraint ${xmlResourceParser.lineNumber}")
                                        } else {
                                            x.b_2.a(context, xmlResourceParser, constraint.f)
                                        }
                                    }

                                    else -> null
                                }
                            }

                            XmlPullParser.END_TAG -> {
                                // End tags are compared lowercase, so "ConstraintSet" matches
                                // "constraintset".
                                val name = xmlResourceParser.name.lowercase()
                                when (name) {
                                    "constraint", "constraintoverride", "guideline" -> {
                                        // Commits into constraintSet.c keyed by the constraint's a
                                        // field and clears it; a later entry with the same key
                                        // replaces the earlier one.
                                        constraintSet.c.put(constraint!!.a, constraint)
                                        constraint = null
                                    }

                                    "constraintset" -> break
                                }
                            }

                            else -> null
                        }
                        eventType = xmlResourceParser.next()
                    }
                } catch (e: XmlPullParserException) {
                    // Parse errors are logged rather than thrown, and the constraints committed so
                    // far are still stored below.
                    Log.e("ConstraintSet", "Error parsing XML resource", e)
                } catch (e: IOException) {
                    Log.e("ConstraintSet", "Error parsing XML resource", e)
                }
                (data as SparseArray<Any?>).put(id, constraintSet)
                return
            }
            index++
        }
    }

    /**
     * host is cast as a nullable ExifInterface, so a null host turns each read into a no-op, while
     * a host of another type throws ClassCastException.
     */
    fun readExifAttributes() {
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_F_NUMBER)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_DATETIME)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_FLASH)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_MAKE)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_MODEL)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_ORIENTATION)
        (host as ExifInterface?)?.getAttribute(ExifInterface.TAG_WHITE_BALANCE)
    }

    fun removeLocationListener(locationListener: LocationListenerCompat) {
        val locationManager = host as LocationManager
        val map = i0.c_2.a
        // The lock is held while scanning, so no other entry can be added or removed mid-scan.
        synchronized(map) {
            // A wrapper made for this listener (its key in the shared map) is unregistered and
            // dropped with it. Other listeners' wrappers stay.
            val iterator = map.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // Keys are matched by identity, so an equal but distinct listener object keeps its
                // entry.
                if (entry.key !== locationListener) continue
                (entry.value.get() as? LocationListener)?.let(locationManager::removeUpdates)
                iterator.remove()
            }
        }
        // The listener itself is also unregistered directly, outside the lock, whether or not a
        // map entry was found.
        locationManager.removeUpdates(locationListener)
    }

    /**
     * Writes the current local time as "yyyy:MM:dd HH:mm:ss" (24-hour) to the three EXIF date tags
     * so they match, then saves them to the file; an IOException from saveAttributes propagates. A
     * null data skips every write.
     */
    @Throws(IOException::class)
    fun writeDateTime() {
        val dateTime = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
            .format(Date())
        (data as ExifInterface?)?.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
        (data as ExifInterface?)?.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime)
        (data as ExifInterface?)?.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateTime)
        (data as ExifInterface?)?.saveAttributes()
    }
}
