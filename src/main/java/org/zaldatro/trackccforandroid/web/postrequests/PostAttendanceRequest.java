/*
 * Builds the request body that reports one Attendance record to the server. The constructor first
 * resolves the student and the class from the record. When the signed-in user is a student marking
 * Present, it composes a notes string describing the QR scan result, the QR code, the device name
 * and the last known location. Any notes already on the record are appended with a prefix showing
 * who wrote them. Credentials, role, ids, dates, answers and the last-updated marker are then
 * copied into the public fields.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.WebService;

@SuppressWarnings("CanBeFinal")
public class PostAttendanceRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public String Role;
    public int StudentId;
    public int ClassId;
    public String AttendanceDate;
    public int Value;
    public String Notes;
    public ArrayList<Integer> Answers;
    public boolean CheckOut;
    public String Created;
    public String Updated;
    public long UpMs;

    ////////// constructor //////////

    public PostAttendanceRequest(Attendance attendance, boolean scannedQR) {
        App app = App.getInstance();
        Student student = attendance.getStudent();
        SchoolClass schoolClass = attendance.getSchoolClass();
        boolean isPresent = attendance.getValue() == Attendance.AttendanceValue.Present;
        // Without a student or a class, the constructor returns right after Utils.wtf(), leaving
        // every field at its default (null strings, zero ids, false CheckOut).
        if (student == null || schoolClass == null) {
            Utils.wtf();
            return;
        }
        String notes = "";
        // Only a student account reporting Present gets the QR, device and location details; other
        // roles and other values start from an empty string.
        if (app.isStudent() && isPresent) {
            notes += app.getString(scannedQR ? R.string.qr_scanned_ok : R.string.qr_not_ok);
            notes += " ";
            // The code itself is added only when a scan happened and the class has a QR code set.
            if (scannedQR && schoolClass.getAttendanceQRCode() != null) {
                notes += "[QRCode = " + schoolClass.getAttendanceQRCode() + "] ";
            }
            notes += "[" + app.getString(R.string.Device) + " = " + App.getDeviceName() + "] ";

            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Location loc = null;
            // Both fine and coarse location permission must be granted; otherwise loc stays null
            // and falls through to the zero-coordinate placeholder below.
            if (ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // On API 31 and up the fused provider is asked; on older versions GPS is tried
                // first, then the network provider.
                if (Build.VERSION.SDK_INT >= 31) {
                    loc = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
                } else {
                    loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (loc == null) {
                        loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
            // A freshly created Location has latitude and longitude 0, so the notes then read
            // 0.00000, 0.00000 instead of failing on null.
            if (loc == null) {
                loc = new Location(LocationManager.GPS_PROVIDER);
            }
            // A null Locale means no localization is applied, so the decimal separator is always a
            // period; for example, a latitude of 48.123456 prints as 48.12346.
            notes += String.format((Locale) null,
                    "[%s = %.5f, %.5f] ",
                    app.getString(R.string.location),
                    loc.getLatitude(),
                    loc.getLongitude());
        }
        // Notes stored on the record come after the generated text, prefixed by the by_student or
        // by_guardian string and a colon.
        if (!TextUtils.isEmpty(attendance.getNotes())) {
            notes += app.getString(app.isStudent() ? R.string.by_student : R.string.by_guardian);
            notes += ": ";
            notes += attendance.getNotes();
        }

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        this.Version = app.getAppVersion();

        this.Role = app.getCurrentRole().toString();
        // Both web ids are narrowed from long to int for the request.
        this.StudentId = (int) student.getWebId();
        this.ClassId = (int) schoolClass.getWebId();
        this.AttendanceDate = Dates.toStringWithDateOnly(attendance.getDate());
        this.Value = attendance.getValue().toInteger();
        this.Notes = notes;
        this.Answers = attendance.getAnswers();
        this.CheckOut = attendance.isCheckout();
        this.Created = Dates.toStringWithTimeZone(attendance.getCreated());
        this.Updated = Dates.toStringWithTimeZone(attendance.getUpdated());
        this.UpMs = WebService.getLastUpdated();
    }
}
