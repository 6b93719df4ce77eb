package org.fenrenex.user;

/**
 * Identity as reported by a social provider; nothing is validated, so any field may be null.
 */
public class SocialUser {
   /** Provider-specific id. */
   private String id;

   /** Social network identity provider. */
   private String provider;

   /** Full name as presented by social provider. */
   private String name;

   /** Avatar URL as presented by social provider. */
   private String avatarUrl;

   /** Email address presented by social provider. */
   private String email;

   public SocialUser(String id, String provider, String name, String avatarUrl,
         String email) {
      this.id = id;
      this.provider = provider;
      this.name = name;
      this.avatarUrl = avatarUrl;
      this.email = email;
   }
   
   /**
    * Leaves every field null, and the class has no setters to fill them.
    */
   public SocialUser() {
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public String getProvider() {
      return provider;
   }

   public String getAvatarUrl() {
      return avatarUrl;
   }

   public String getEmail() {
      return email;
   }

   @Override
   public String toString() {
      return "SocialUser [id=" + id + ", provider=" + provider + ", name="
            + name + ", avatarUrl=" + avatarUrl + ", email=" + email + "]";
   }
}
