/*
 * Abstract base for settings owned by one user in a given role. save writes the settings through
 * the app database, then marks the owning user modified and saves it, so setUser must have been
 * called first. The flag and future-bit accessors here return 0 or ignore their argument, leaving
 * real storage to subclasses.
 */
package org.zaldatro.trackccforandroid;

import org.zaldatro.trackccforandroid.objects.User;

// class to store user-specific settings that belong to the user
public abstract class UserSettings {
    protected User.Role role;
    protected User user;
    private long id;
    protected long featureFlags;
    protected long optionFlags;

    /**
     * id starts at 0 and user at null until their setters are called.
     */
    public UserSettings(User.Role role) {
        this.role = role;
    }

    public void save() {
        App.getInstance().getDb().saveUserSettings(this);
        // mark the user as modified and save it too
        this.user.setModified(true);
        this.user.save();
    }

    public void inflate() {

    }

    // zero out any derived fields
    public void deflate() {
        // Only featureFlags is cleared; optionFlags and the other fields keep their values.
        featureFlags = 0;
    }

    public abstract long getOwnerId();

    // raw flags to save to db
    public long getFlags() { return 0; }
    public void setFlags(long flags) {  }

    public int getFutureBitCount() { return 0; }
    public void setFutureBitCount(int futureBitCount) { }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public User.Role getRole() {
        return role;
    }

    public void setRole(User.Role role) {
        this.role = role;
    }

    public long getFeatureFlags() {
        return featureFlags;
    }

    public void setFeatureFlags(long featureFlags) {
        this.featureFlags = featureFlags;
    }


    public long getOptionFlags() {
        return optionFlags;
    }

    public void setOptionFlags(long optionFlags) {
        this.optionFlags = optionFlags;
    }
}
