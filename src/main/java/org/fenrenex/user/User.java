/*
 * Holds a user's id, display name, avatar URL and roles, with the roles kept as an int bitmap that
 * has one bit per Role ordinal. The id is a nullable Long, so a user can exist before it has one;
 * hasId reports whether it does. The constructors set the primary role's bit, addRole and
 * removeRole change single bits, and isInRole tests one bit. equals and hashCode both use all four
 * fields.
 */
package org.fenrenex.user;

import org.fenrenex.database.Column;
import org.fenrenex.database.Table;

@Table(version = 1)
public class User {
   /** Identifies the user. */
   private Long id;

   /** Displayable name for the user. */
   @Column(key = true)
   private String displayName;

   /** URL to the avatar */
   private String avatarUrl;
   
   /** The roles bitmap. */
   private int roles; 
   
   /**
    * Delegates so that the primary role bit is set first, then assigns the id.
    */
   public User(long id, String displayName, String avatarUrl, Role primaryRole) {
      this(displayName, avatarUrl, primaryRole);
      this.id = id;
   }

   /**
    * Defaults the primary role to USER, so roles starts as 1 << 2 = 4.
    */
   public User(String displayName, String avatarUrl) {
      this(displayName, avatarUrl, Role.USER);
   }
   
   public User(String displayName, String avatarUrl, Role primaryRole) {
      this.displayName = displayName;
      this.avatarUrl = avatarUrl;
      // Replaces the bitmap with the primary role's bit alone, for example ADMIN (ordinal 1) gives
      // 2.
      this.roles = 1 << primaryRole.ordinal(); 
   }
   
   /**
    * Leaves id null and roles 0, so isInRole is false for every role until addRole is called.
    */
   public User() {
   }
   
   public void setId(Long id) {
      this.id = id;
   }

   public void addRole(Role role) {
      // Setting a bit that is already set changes nothing: roles 4 plus ADMIN gives 4 | 2 = 6, and
      // adding ADMIN again still gives 6.
      this.roles |= 1 << role.ordinal();
   }
   
   public void removeRole(Role role) {
      // Clears only that role's bit: roles 6 minus ADMIN gives 6 & ~2 = 4. Removing a role the
      // user lacks leaves roles unchanged.
      this.roles &= ~(1 << role.ordinal());
   }
   
   public boolean isInRole(Role role) {
      // Example: with roles 4, USER tests 4 & 4 = 4, which is true, and ROOT tests 4 & 1 = 0,
      // which is false.
      return (this.roles & (1 << role.ordinal())) != 0;
   }
   
   public boolean hasId() {
      return id != null;
   }

   /**
    * Unboxes the Long, so a null id throws NullPointerException; check hasId first.
    */
   public long getId() {
      return id;
   }

   public String getDisplayName() {
      return displayName;
   }

   public String getAvatarUrl() {
      return avatarUrl;
   }

   /**
    * Mixes the same four fields that equals compares, so equal users get equal hashes; adding or
    * removing a role changes the hash.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result
            + ((avatarUrl == null) ? 0 : avatarUrl.hashCode());
      result = prime * result
            + ((displayName == null) ? 0 : displayName.hashCode());
      result = prime * result + ((id == null) ? 0 : id.hashCode());
      result = prime * result + roles;
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // The exact class must match, so an instance of a subclass never equals a plain User.
      if (getClass() != obj.getClass())
         return false;
      User other = (User) obj;
      if (avatarUrl == null) {
         if (other.avatarUrl != null)
            return false;
      } else if (!avatarUrl.equals(other.avatarUrl))
         return false;
      if (displayName == null) {
         if (other.displayName != null)
            return false;
      } else if (!displayName.equals(other.displayName))
         return false;
      if (id == null) {
         if (other.id != null)
            return false;
      } else if (!id.equals(other.id))
         return false;
      if (roles != other.roles)
         return false;
      return true;
   }

   @Override
   public String toString() {
      return "G4AUser [id=" + id + ", displayName=" + displayName
            + ", avatarUrl=" + avatarUrl + ", roles=" + roles + "]";
   }
}
