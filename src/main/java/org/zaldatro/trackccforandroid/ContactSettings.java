/*
 * Holds one contact's notification choices as an EnumSet of ContactFeature values and converts
 * them three ways: to and from the inherited featureFlags bitmask through inflate and deflate,
 * from a server response through setFeatures, and into a post payload through
 * getNotifySettingData. The constructor fills the set with defaults, so the getters and setters
 * work before inflate or setFeatures run. setFeatures writes only through the per-feature setters,
 * and getNotifySettingData reads back through the getters, so both server conversions use the same
 * attendance bit layout.
 */
package org.zaldatro.trackccforandroid;

import java.util.EnumSet;

import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.web.getrequests.GetContactNotifyRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostContactNotifyRequest;

public class ContactSettings extends UserSettings {
  /**
   * The ordinals of these eleven constants are the bit positions used by inflate and deflate, so
   * inserting or reordering constants would change which stored bits map to which feature.
   */
  public static enum ContactFeature {
    NOTIFY_PRESENT, NOTIFY_ABSENT_EXCUSED,
    NOTIFY_ABSENT_UNEXCUSED, NOTIFY_TARDY,
    NOTIFY_LEFT_EARLY, NOTIFY_AIKA,
    NOTIFY_BEHAVIOR, NOTIFY_GRADING,
    NOTIFY_STUDENT_NOTES, NOTIFY_CLASS_NOTES,
    NOTIFY_CALENDAR
  }
  /**
   * Replaced as a whole by setDefaults and inflate; the setters change it in place.
   */
  private EnumSet<ContactFeature> features;
  private final StudentContact mContact;

  public ContactSettings(StudentContact contact) {
    super(App.getInstance().getCurrentRole());
    mContact = contact;
    // Without this call features would stay null, and every getter and setter would throw before
    // inflate runs.
    setDefaults();
  }

  /**
   * Enables nine of the eleven features, leaving NOTIFY_ABSENT_EXCUSED and NOTIFY_AIKA off; a
   * fresh set is assigned, so earlier changes are discarded.
   */
  public void setDefaults() {
    features = EnumSet.of(ContactFeature.NOTIFY_ABSENT_UNEXCUSED,
                          ContactFeature.NOTIFY_BEHAVIOR,
                          ContactFeature.NOTIFY_CLASS_NOTES,
                          ContactFeature.NOTIFY_GRADING,
                          ContactFeature.NOTIFY_LEFT_EARLY,
                          ContactFeature.NOTIFY_PRESENT,
                          ContactFeature.NOTIFY_TARDY,
                          ContactFeature.NOTIFY_STUDENT_NOTES,
                          ContactFeature.NOTIFY_CALENDAR);
  }

  /**
   * The stored flags hold one bit per feature, in declaration order.
   */
  @Override
  public void inflate() {
    // Starts empty so that bits clear in featureFlags really turn features off; for example flags
    // 1025 (bits 0 and 10) yield exactly NOTIFY_PRESENT and NOTIFY_CALENDAR.
    features = EnumSet.noneOf(ContactFeature.class);
    for (ContactFeature feature : ContactFeature.values())
      if ((featureFlags & (1L << feature.ordinal())) != 0)
        features.add(feature);
  }

  @Override
  public void deflate() {
    // Reset first so features removed since the last deflate lose their bits instead of being
    // OR-ed onto old ones.
    featureFlags = 0;
    for (ContactFeature feature : features)
      featureFlags |= 1L << feature.ordinal();
  }

  @Override
  public long getOwnerId() {
    // The owner is the contact's local id, while the role given to the superclass comes from the
    // app's current role.
    return mContact.getLocalId();
  }

  public boolean isNotifyAbsentExcused() {
    return features.contains(ContactFeature.NOTIFY_ABSENT_EXCUSED);
  }

  /**
   * Every setter follows this pattern: add the constant when true, remove it when false; repeating
   * either call leaves the set unchanged.
   */
  public void setNotifyAbsentExcused(boolean notifyAbsentExcused) {
    if (notifyAbsentExcused)
      features.add(ContactFeature.NOTIFY_ABSENT_EXCUSED);
    else
      features.remove(ContactFeature.NOTIFY_ABSENT_EXCUSED);
  }

  public boolean isNotifyAbsentUnexcused() {
    return features.contains(ContactFeature.NOTIFY_ABSENT_UNEXCUSED);
  }

  public void setNotifyAbsentUnexcused(boolean notifyAbsentUnexcused) {
    if (notifyAbsentUnexcused)
      features.add(ContactFeature.NOTIFY_ABSENT_UNEXCUSED);
    else
      features.remove(ContactFeature.NOTIFY_ABSENT_UNEXCUSED);
  }

  public boolean isNotifyAika() {
    return features.contains(ContactFeature.NOTIFY_AIKA);
  }

  public void setNotifyAika(boolean notifyAika) {
    if (notifyAika)
      features.add(ContactFeature.NOTIFY_AIKA);
    else
      features.remove(ContactFeature.NOTIFY_AIKA);
  }

  public boolean isNotifyBehavior() {
    return features.contains(ContactFeature.NOTIFY_BEHAVIOR);
  }

  public void setNotifyBehavior(boolean notifyBehavior) {
    if (notifyBehavior)
      features.add(ContactFeature.NOTIFY_BEHAVIOR);
    else
      features.remove(ContactFeature.NOTIFY_BEHAVIOR);
  }

  public boolean isNotifyStudentNotes() {
    return features.contains(ContactFeature.NOTIFY_STUDENT_NOTES);
  }

  public void setNotifyStudentNotes(boolean notifyStudentNotes) {
    if (notifyStudentNotes)
      features.add(ContactFeature.NOTIFY_STUDENT_NOTES);
    else
      features.remove(ContactFeature.NOTIFY_STUDENT_NOTES);
  }

  public boolean isNotifyClassNotes() {
    return features.contains(ContactFeature.NOTIFY_CLASS_NOTES);
  }

  public void setNotifyClassNotes(boolean notifyClassNotes) {
    if (notifyClassNotes)
      features.add(ContactFeature.NOTIFY_CLASS_NOTES);
    else
      features.remove(ContactFeature.NOTIFY_CLASS_NOTES);
  }

  public boolean isNotifyCalendar() {
    return features.contains(ContactFeature.NOTIFY_CALENDAR);
  }

  public void setNotifyCalendar(boolean notifyCalendar) {
    if (notifyCalendar)
      features.add(ContactFeature.NOTIFY_CALENDAR);
    else
      features.remove(ContactFeature.NOTIFY_CALENDAR);
  }

  public boolean isNotifyGrading() {
    return features.contains(ContactFeature.NOTIFY_GRADING);
  }

  public void setNotifyGrading(boolean notifyGrading) {
    if (notifyGrading)
      features.add(ContactFeature.NOTIFY_GRADING);
    else
      features.remove(ContactFeature.NOTIFY_GRADING);
  }

  public boolean isNotifyLeftEarly() {
    return features.contains(ContactFeature.NOTIFY_LEFT_EARLY);
  }

  public void setNotifyLeftEarly(boolean notifyLeftEarly) {
    if (notifyLeftEarly)
      features.add(ContactFeature.NOTIFY_LEFT_EARLY);
    else
      features.remove(ContactFeature.NOTIFY_LEFT_EARLY);
  }

  public boolean isNotifyPresent() {
    return features.contains(ContactFeature.NOTIFY_PRESENT);
  }

  public void setNotifyPresent(boolean notifyPresent) {
    if (notifyPresent)
      features.add(ContactFeature.NOTIFY_PRESENT);
    else
      features.remove(ContactFeature.NOTIFY_PRESENT);
  }

  public boolean isNotifyTardy() {
    return features.contains(ContactFeature.NOTIFY_TARDY);
  }

  public void setNotifyTardy(boolean notifyTardy) {
    if (notifyTardy)
      features.add(ContactFeature.NOTIFY_TARDY);
    else
      features.remove(ContactFeature.NOTIFY_TARDY);
  }

  public void setFeatures(GetContactNotifyRequest.GetContactNotifyResponse response) {
    // A response without NotifySetting leaves every feature as it was.
    if (response.NotifySetting == null)
      return;

    // Attendance packs five choices into bits 1 to 5, and bit 0 is not read; for example 0x1A (26)
    // has bits 1, 3 and 4 set, so present, unexcused and tardy turn on while excused and left
    // early turn off.
    int attendance = response.NotifySetting.Attendance;

    setNotifyPresent((attendance & 0x2) != 0);
    setNotifyAbsentExcused((attendance & 0x4) != 0);
    setNotifyAbsentUnexcused((attendance & 0x8) != 0);
    setNotifyTardy((attendance & 0x10) != 0);
    setNotifyLeftEarly((attendance & 0x20) != 0);

    // The remaining fields act as booleans: any non-zero value, negative included, enables the
    // feature, and Activity drives NOTIFY_AIKA.
    setNotifyAika(response.NotifySetting.Activity != 0);
    setNotifyBehavior(response.NotifySetting.Behavior != 0);
    setNotifyGrading(response.NotifySetting.Grading != 0);
    setNotifyStudentNotes(response.NotifySetting.StudentNotes != 0);
    setNotifyClassNotes(response.NotifySetting.ClassNotes != 0);
    setNotifyCalendar(response.NotifySetting.Calendar != 0);
  }

   public PostContactNotifyRequest.NotifySettingData getNotifySettingData() {
    PostContactNotifyRequest.NotifySettingData notifySetting = new PostContactNotifyRequest.NotifySettingData();
    // Enabled is always 1, even when no feature is on.
    notifySetting.Enabled = 1;
    // Mirrors the bit layout read by setFeatures with bit 0 left clear: present, unexcused and
    // tardy alone give 2 + 8 + 16 = 26.
    notifySetting.Attendance = ((isNotifyPresent() ? 1 : 0) << 1) |
                               ((isNotifyAbsentExcused() ? 1 : 0) << 2) |
                               ((isNotifyAbsentUnexcused() ? 1 : 0) << 3) |
                               ((isNotifyTardy() ? 1 : 0) << 4) |
                               ((isNotifyLeftEarly() ? 1 : 0) << 5);
    // Each other category is sent as 0 or 1, whatever value was received for it.
    notifySetting.Activity = isNotifyAika() ? 1 : 0;
    notifySetting.Behavior = isNotifyBehavior() ? 1 : 0;
    notifySetting.Grading = isNotifyGrading() ? 1 : 0;
    notifySetting.StudentNotes = isNotifyStudentNotes() ? 1 : 0;
    notifySetting.ClassNotes = isNotifyClassNotes() ? 1 : 0;
    notifySetting.Calendar = isNotifyCalendar() ? 1 : 0;
    // Stamped with the current device time in the MM/dd/yyyy hh:mm:ss a Z form of
    // Dates.toStringWithTimeZone, so each call takes a new timestamp.
    notifySetting.Updated = Dates.toStringWithTimeZone(System.currentTimeMillis());
    return notifySetting;
  }
}
