/*
 * Holds a user's profile as mostly nullable fields, flattens it into an Android Parcel and
 * rebuilds it from one, and manages the contents of the user's albums. writeToParcel and the
 * Parcel constructor must visit the fields in exactly the same order, because a Parcel carries no
 * field names. Nullable numbers travel as sentinel values and booleans travel as text. Identity
 * rests on persistentId alone: equals, hashCode, compareTo and isVip all read it. The album
 * helpers filter, move and remove Content objects across the Album list, matching albums by
 * content type and by status.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements Parcelable so instances can cross Android component boundaries, Comparable so users
 * sort by persistentId, and Cloneable so clone() can make a shallow copy.
 */
public class User implements Parcelable, Comparable<User>, Cloneable {

    // ========================================================================
    // Attributes
    // ========================================================================
    private String persistentId = null;
    private String nickname = null;
    /**
     * A null value is written as -1, so a real value of -1 comes back from a Parcel as null; sex,
     * age, media and profileId follow the same rule.
     */
    private Long volatileId = null;
    private Integer sex = null;
    private Integer age = null;
    private String department = null;
    private String countryLabel = null;
    /**
     * Starts as false rather than null, and crosses the Parcel as the text "true" or "false".
     */
    private Boolean connected = false;
    /**
     * Its external URL is what getExternalProfilePictureUrl returns.
     */
    private Content content = null;
    private DatingInformations datingInformations = null;
    private Date connectionDate = null;

    /**
     * Long click between elements.
     */
    private boolean selectedForDeletionByLongClick = false;

    // ========================================================================
    // Setters specifics
    // ========================================================================
    public void setSelectedForDeletionByLongClick(boolean selectedForDeletionByLongClick) {
        this.selectedForDeletionByLongClick = selectedForDeletionByLongClick;
    }

    // ========================================================================
    // Parcelable Object
    // ========================================================================

    public User() {
    }

    /**
     * Zero means the flattened form holds no file descriptors that need special handling.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android reads this static field to rebuild a User from a Parcel, and each instance comes
     * from the Parcel constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Class constructor from a parcel.
     */
    public User(Parcel p) {
        // Reads follow writeToParcel field for field; inserting, removing or reordering one read
        // shifts every later value onto the wrong field.
        persistentId = p.readString();

        nickname = p.readString();

        volatileId = p.readLong();
        if (volatileId == -1)
            volatileId = null;

        sex = p.readInt();
        if (sex == -1)
            sex = null;

        age = p.readInt();
        if (age == -1)
            age = null;

        department = p.readString();

        countryLabel = p.readString();

        // Boolean.parseBoolean gives true only for the text "true", ignoring case, so anything
        // else reads back as false.
        connected = Boolean.parseBoolean(p.readString());

        // Class loaders are passed so the nested Parcelable classes can be found, and a null
        // written for content or datingInformations reads back as null.
        content = p.readParcelable(Content.class.getClassLoader());

        datingInformations = p.readParcelable(DatingInformations.class.getClassLoader());

        // The connection date travels as epoch milliseconds with -1 meaning no date; the same
        // local variable is reused below for birthDate.
        long time = p.readLong();
        if (time == -1) {
            connectionDate = null;
        } else {
            connectionDate = new Date(time);
        }

        selectedForDeletionByLongClick = Boolean.parseBoolean(p.readString());

        // departmentLabel and the fields read after it are declared further down the class, but
        // their initializers have already run before this body, so albums and interests are
        // non-null lists by now.
        departmentLabel = p.readString();

        country = p.readString();

        comment = p.readString();

        media = p.readInt();
        if (media == -1) {
            media = null;
        }

        longitude = p.readString();

        latitude = p.readString();

        distanceFromCurrentUser = p.readString();

        profileId = p.readInt();
        if (profileId == -1) {
            profileId = null;
        }

        withContentsInMessage = Boolean.parseBoolean(p.readString());

        withImagesInAlbums = Boolean.parseBoolean(p.readString());

        showPrivateAlbum = Boolean.parseBoolean(p.readString());

        // readTypedList fills the list that already exists rather than creating one, which is why
        // albums must not be null here.
        p.readTypedList(albums, Album.CREATOR);

        // Unlike the -1 sentinels above, serviceType, weight and height are written as 0 when
        // null, and any value of 0 or less is read back as null; for example, a weight of 0
        // arrives as null.
        serviceType = p.readInt();
        if (serviceType <= 0)
        	serviceType = null;

        weight = p.readInt();
        if (weight <= 0)
        	weight = null;

        height = p.readInt();
        if (height <= 0)
        	height = null;
        
        time = p.readLong();
        if (time == -1) {
            birthDate = null;
        } else {
            birthDate = new Date(time);
        }
        
        p.readStringList(interests);
        
        rankingNote = p.readDouble();
        
        // packPremiumSubscription is a primitive, so it is copied as is with no null sentinel.
        packPremiumSubscription = p.readInt();
        
        tchatchePassPseudo = p.readString();
        
        mail = p.readString();
        
        optIn = Boolean.parseBoolean(p.readString());
    }

    @Override
    public void writeToParcel(Parcel source, int flags) {
        // Keep this order in step with the Parcel constructor; each nullable number is replaced by
        // its sentinel before writing.
        source.writeString(persistentId);

        source.writeString(nickname);

        if (volatileId == null)
            source.writeLong(-1);
        else
            source.writeLong(volatileId);

        source.writeInt(sex == null ? -1 : sex);

        source.writeInt(age == null ? -1 : age);

        source.writeString(department);

        source.writeString(countryLabel);

        // Booleans are written as text so the constructor can parse them back with
        // Boolean.parseBoolean.
        source.writeString(Boolean.toString(connected));

        source.writeParcelable(content, flags);

        source.writeParcelable(datingInformations, flags);

        if (connectionDate == null) {
            source.writeLong(-1);
        } else {
            source.writeLong(connectionDate.getTime());
        }

        source.writeString(Boolean.toString(selectedForDeletionByLongClick));

        source.writeString(departmentLabel);

        source.writeString(country);

        source.writeString(comment);

        if (media == null) {
            source.writeInt(-1);
        } else {
            source.writeInt(media);
        }

        source.writeString(longitude);

        source.writeString(latitude);

        source.writeString(distanceFromCurrentUser);

        if (profileId == null) {
            source.writeInt(-1);
        } else {
            source.writeInt(profileId);
        }

        source.writeString(Boolean.toString(withContentsInMessage));

        source.writeString(Boolean.toString(withImagesInAlbums));

        source.writeString(Boolean.toString(showPrivateAlbum));

        // Each Album writes itself here, and the constructor rebuilds them with Album.CREATOR.
        source.writeTypedList(albums);
        
        // Here 0 rather than -1 marks null, matching the constructor's check for 0 or less.
        if (serviceType == null) {
        	source.writeInt(0);
        } else {
        	source.writeInt(serviceType);
        }

        if (weight == null) {
        	source.writeInt(0);
        } else {
        	source.writeInt(weight);
        }
        
        if (height == null) {
        	source.writeInt(0);
        } else {
        	source.writeInt(height);
        }
        
        if (birthDate == null) {
            source.writeLong(-1);
        } else {
            source.writeLong(birthDate.getTime());
        }
        
        source.writeStringList(interests);
        
        if (rankingNote == null) {
        	source.writeDouble(0);
        } else {
        	source.writeDouble(rankingNote);
        }

        source.writeInt(packPremiumSubscription);
        
        source.writeString(tchatchePassPseudo);
        
        source.writeString(mail);
        
        source.writeString(Boolean.toString(optIn));
    }

    // ========================================================================
    // Object override
    // ========================================================================
    @Override
    public boolean equals(Object object) {
        // Two users are equal when their persistentId values are equal, whatever their other
        // fields hold.
        return object instanceof User && ((User) object).getPersistentId().equals(persistentId);
    }

    @Override
    public int hashCode() {
        // Hashes persistentId only, so the hash agrees with equals, and a null id hashes to 0.
        return persistentId == null ? 0 : persistentId.hashCode();
    }

    public int compareTo(User another) {
        // Orders users by the natural String order of persistentId, so both ids must be non-null;
        // this ordering agrees with equals.
        return persistentId.compareTo(another.getPersistentId());
    }

    @Override
    public Object clone() {
        Object object = null;
        try {
            // Object.clone copies each field, so the copy shares the same Content,
            // DatingInformations, album list and interests list with the original; the catch
            // cannot be reached because the class implements Cloneable.
            object = super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace(System.err);
        }
        return object;
    }

    @Override
    public String toString() {
        // Builds a one-line debug text; nested objects and lists use their own toString and show
        // as "null" when absent, and serviceType, packPremiumSubscription and tchatchePassPseudo
        // are not included.
        return new StringBuilder()
                .append("User[persistentId=")
                .append(persistentId)
                .append(", nickname =")
                .append(nickname)
                .append("volatileId =")
                .append(volatileId)
                .append(", sex =")
                .append(sex)
                .append(", age =")
                .append(age)
                .append(", department =")
                .append(department)
                .append(", countryLabel =")
                .append(countryLabel)
                .append(", connected =")
                .append(connected)
                .append(", content =")
                .append(content != null ? content.toString() : "null")
                .append(", datingInformations =")
                .append(datingInformations != null ? datingInformations.toString() : "null")
                .append(", connectionDate =")
                .append(connectionDate)
                .append(", selectedForDeletionByLongClick =")
                .append(selectedForDeletionByLongClick)
                .append("departmentLabel =")
                .append(departmentLabel)
                .append(", country =")
                .append(country)
                .append(", comment =")
                .append(comment)
                .append(", media =")
                .append(media)
                .append(", longitude =")
                .append(longitude)
                .append(", latitude =")
                .append(latitude)
                .append(", distanceFromCurrentUser =")
                .append(distanceFromCurrentUser)
                .append(", profileId =")
                .append(profileId)
                .append(", withContentsInMessage =")
                .append(withContentsInMessage)
                .append(", withImagesInAlbums =")
                .append(withImagesInAlbums)
                .append(", showPrivateAlbum =")
                .append(showPrivateAlbum)
                .append(", albums =")
                .append(albums != null ? albums.toString() : "null").append(" , weight =")
                .append(weight)
                .append(", height =")
                .append(height)
                .append(", birthDate =")
                .append(birthDate)
                .append(", interests =")
                .append(interests != null ? interests.toString() : "null")
                .append(", rankingNote =")
                .append(rankingNote)
                .append(", mail =")
                .append(mail)
                .append(", optIn =")
                .append(optIn)
                .append("]").toString();
    }

    // ========================================================================
    // Getters presences
    // ========================================================================
    public boolean isGpsCoordinate() {
        // A position counts only when both strings are present and at least one parses to a
        // non-zero number, so "0","0" means no position while "48.85","0" is accepted; text that
        // is not a number makes Double.parseDouble throw NumberFormatException.
        if (latitude != null && longitude != null) {
            if (Double.parseDouble(latitude) != 0 || Double.parseDouble(longitude) != 0) {
                return true;
            }
        }

        return false;
    }

    public boolean isSelectedForDeletionByLongClick() {
        return selectedForDeletionByLongClick;
    }

    // ========================================================================
    // Getters & Setters
    // ========================================================================
    public String getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(String persistentId) {
        this.persistentId = persistentId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Long getVolatileId() {
        return volatileId;
    }

    public void setVolatileId(Long volatileId) {
        this.volatileId = volatileId;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCountryLabel() {
        return countryLabel;
    }

    public void setCountryLabel(String countryLabel) {
        this.countryLabel = countryLabel;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Date getConnectionDate() {
        return connectionDate;
    }

    public void setConnectionDate(Date connectionDate) {
        this.connectionDate = connectionDate;
    }

    private String departmentLabel;

    public void setDepartmentLabel(String value) {
        this.departmentLabel = value;
    }

    private String country;

    public void setCountry(String value) {
        this.country = value;
    }

    public String getCountry() {
        return this.country;
    }

    private String comment;

    public void setComment(String value) {
        this.comment = value;
    }

    public String getComment() {
        return this.comment;
    }

    private Integer media;

    public void setMedia(Integer value) {
        this.media = value;
    }

    public Integer getMedia() {
        return this.media;
    }

    private String longitude;

    public void setLongitude(String value) {
        this.longitude = value;
    }

    public String getLongitude() {
        return this.longitude;
    }

    private String latitude;

    public void setLatitude(String value) {
        this.latitude = value;
    }

    public String getLatitude() {
        return this.latitude;
    }

    private String distanceFromCurrentUser;

    public void setDistanceFromCurrentUser(String value) {
        this.distanceFromCurrentUser = value;
    }

    public String getDistanceFromCurrentUser() {
        return this.distanceFromCurrentUser;
    }

    private Integer profileId;

    public void setProfileId(Integer value) {
        this.profileId = value;
    }

    public Integer getProfileId() {
        return this.profileId;
    }

    public String getExternalProfilePictureUrl() {
        // Returns null when no Content is set.
        Content content = this.content;

        if (content != null) {
            return content.getExternalUrl();
        } else
            return null;
    }

    /**
     * Defaults to false, and the Parcel carries it as text like the other boolean flags.
     */
    private Boolean withContentsInMessage = false;

    public void setWithContentsInMessage(Boolean value) {
        this.withContentsInMessage = value;
    }

    private Boolean withImagesInAlbums = false;

    public void setWithImagesInAlbums(Boolean value) {
        this.withImagesInAlbums = value;
    }

    public Boolean getWithImagesInAlbums() {
        return this.withImagesInAlbums;
    }

    private Boolean showPrivateAlbum = false;

    public void setShowPrivateAlbum(Boolean value) {
        this.showPrivateAlbum = value;
    }

    public Boolean getShowPrivateAlbum() {
        return this.showPrivateAlbum;
    }

    /**
     * Starts as an empty list that the Parcel constructor fills in place; moveContentAlbum locks
     * on and reads this list without checking for null, so it needs a non-null list.
     */
    private List<Album> albums = new ArrayList<Album>();

    public void setAlbums(List<Album> value) {
        this.albums = value;
    }

    public List<Album> getAlbums() {
        return this.albums;
    }

    private Integer serviceType = null;

    public void setServiceType(Integer value) {
        this.serviceType = value;
    }

    public Integer getServiceType() {
        return this.serviceType;
    }
 
    private Integer weight = null;

    public void setWeight(Integer value) {
        this.weight = value;
    }

    public Integer getWeight() {
        return this.weight;
    }
    
    private Integer height = null;

    public void setHeight(Integer value) {
        this.height = value;
    }

    public Integer getHeight() {
        return this.height;
    }

    private Date birthDate = null;

    public void setBirthDate(Date value) {
        this.birthDate = value;
    }

    public Date getBirthDate() {
        return this.birthDate;
    }

    /**
     * Filled in place by readStringList in the Parcel constructor, so it must start non-null.
     */
    private List<String> interests = new ArrayList<String>();

    public void setInterests(List<String> value) {
        this.interests = value;
    }

    public List<String> getInterests() {
        return this.interests;
    }

    private Double rankingNote = null;

    public void setOptIn(Boolean optIn) {
        this.optIn = optIn;
    }

    public Boolean getOptIn() {
        return this.optIn;
    }

    private String mail = null;

    public void setMail(String value) {
        this.mail = value;
    }

    public String getMail() {
        return this.mail;
    }

    /**
     * Starts at -1 until a setter or a Parcel read sets it.
     */
    private int packPremiumSubscription = -1;

    public void setPackPremiumSubscription(int value) {
        this.packPremiumSubscription = value;
    }

    public boolean isVip() {
        // A user counts as VIP when persistentId begins with the literal prefix "TchatchePass", so
        // persistentId must be non-null when this is called.
        return persistentId.startsWith("TchatchePass");
    }
    
    private String tchatchePassPseudo = null;

    public void setTchatchePassPseudo(String pseudo) {
        this.tchatchePassPseudo = pseudo;
    }

    public String getTchatchePassPseudo() {
        return this.tchatchePassPseudo;
    }
    
    /**
     * Defaults to true for a newly created User, and the Parcel carries it as text.
     */
    private Boolean optIn = true;

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setDatingInformations(DatingInformations datingInformations) {
        this.datingInformations = datingInformations;
    }

    public DatingInformations getDatingInformations() {
        return this.datingInformations;
    }

    public ArrayList<Content> getContentsAlbums() {
        // Passing -1 for both filters returns every content of every album.
        return getContentsAlbums(-1, -1);
    }

    /**
     * Collects the contents of the albums, filtered by album status and content type (-1 means any).
     */
    public ArrayList<Content> getContentsAlbums(int albumStatus, int type) {
        // Albums are walked in list order and each album's contents in their order, so the result
        // keeps that order; for example, (2, -1) collects all contents of albums with status 2,
        // and an empty or null album list gives an empty result.
        ArrayList<Content> result = new ArrayList<Content>();

        if (albums != null && !albums.isEmpty()) {
            for (Album a : albums) {
                if (albumStatus != -1 && a.getStatus() != albumStatus) {
                    continue;
                }
                if (a.getContents() != null && !a.getContents().isEmpty()) {
                    for (Content content : a.getContents()) {
                        // Contents are filtered one by one, so an album that passes the status
                        // filter may add only part of its contents.
                        if (type != -1 && content.getType().intValue() != type) {
                            continue;
                        }
                        result.add(content);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Puts content in the album of its type whose status is albumStatus, after removing it from
     * the album of the same type with the other status. Statuses are 1 and 2: albumStatus 1 clears
     * status 2, and any other value clears status 1. Nothing happens when the album list is empty.
     */
    public void moveContentAlbum(Content content, int albumStatus) {
        int otherAlbumStatus = 1;
        if (albumStatus == otherAlbumStatus) {
            otherAlbumStatus = 2;
        }

        // Locks on the list object itself, so other code that synchronizes on the same list cannot
        // interleave with this remove-then-add sequence.
        synchronized (albums) {
            if (!albums.isEmpty()) {
                /** Remove the content from the album with the other status */
                for (Album a : albums) {
                    if (a.getContents() != null && !a.getContents().isEmpty()) {
                        // Only the first content with the same database id is removed from each
                        // matching album, and the break stops the loop right after that removal.
                        if (a.getType() == content.getType().intValue() && a.getStatus() == otherAlbumStatus) {
                            for (Content c : a.getContents()) {
                                if (c.getDatabaseId() == content.getDatabaseId()) {
                                    a.removeContent(c);
                                    break;
                                }
                            }
                        }
                    }
                }
                /** Add the content to the album with the requested status */
                for (Album a : albums) {
                    // addContent is called for every album that matches both the content's type
                    // and the requested status, so two such albums would each receive the same
                    // Content object.
                    if (a.getType() == content.getType().intValue() && a.getStatus() == albumStatus) {
                        a.addContent(content);
                    }
                }
            }
        }
    }

    /**
     * Ignores album status: the content is removed from every album of its type, found by database
     * id.
     */
    public void removeContentAlbum(Content content) {
        if (albums != null && !albums.isEmpty()) {
            for (Album a : albums) {
                if (a.getContents() != null && !a.getContents().isEmpty()) {
                    if (a.getType() == content.getType().intValue()) {
                        for (Content c : a.getContents()) {
                            if (c.getDatabaseId() == content.getDatabaseId()) {
                                // Breaking right after the removal stops the for-each before its
                                // iterator moves on over the changed list, and it leaves any later
                                // content with the same id in that album untouched.
                                a.getContents().remove(c);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
