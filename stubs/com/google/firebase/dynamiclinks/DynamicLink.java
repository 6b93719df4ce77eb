package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Firebase's dynamic link builder: the short link lies on the given domain, its
 * path a base-36 hash of the long link.
 */
public final class DynamicLink {

    public static final class Builder {

        private Uri link;

        private String domain;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        /**
         * The suffix option is ignored and no server is asked, unlike Firebase, whose service
         * issues the short link itself.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            TaskCompletionSource<ShortDynamicLink> result = new TaskCompletionSource<>();
            if (link == null || domain == null) {
                result.setException(new IllegalArgumentException("link and domain are required"));
            } else {
                String hash = Long.toString(link.toString().hashCode() & 0xffffffffL, 36);
                Uri shortLink = Uri.parse("https://" + domain + "/" + hash);
                result.setResult(() -> shortLink);
            }
            return result.getTask();
        }
    }
}
