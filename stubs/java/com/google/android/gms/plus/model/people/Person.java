/*
 * Stand-in for com.google.android.gms.plus.model.people.Person (Google Play services, Google+).
 * Made from the account name alone: there is no profile server to ask.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    private final String id;
    private final String displayName;
    private final Image image;

    /**
     * The id is the account name's hash code as a non-negative number, so it is stable per
     * account. The display name is the part before "@". There is no photo.
     */
    public Person(String accountName) {
        this.id = String.valueOf(accountName.hashCode() & 0x7fffffff);
        int at = accountName.indexOf('@');
        this.displayName = at > 0 ? accountName.substring(0, at) : accountName;
        this.image = new Image(null);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        /**
         * Always null: the app then shows its own no-photo picture.
         */
        public String getUrl() {
            return url;
        }
    }
}
