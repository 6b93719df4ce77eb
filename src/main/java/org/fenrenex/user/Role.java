package org.fenrenex.user;

/** The user roles; each ordinal selects a bit in the user's role bitmap. */
public enum Role {
   /** The root user. */
   ROOT,
   
   /** Administration role. */
   ADMIN,
   
   /** Simple user role. */
   USER;
}
