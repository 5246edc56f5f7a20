// Stand-in for Google+'s PlusShare (Google+ is gone): Builder makes a plain ACTION_SEND intent whose
// type is the given one and whose EXTRA_TEXT is the text, then a space, then the content URL.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private PlusShare() { }

    public static class Builder {
        private String type;
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Activity activity) { }
        public Builder setType(String type) { this.type = type; return this; }
        public Builder setText(CharSequence text) { this.text = text; return this; }
        public Builder setContentUrl(Uri contentUrl) { this.contentUrl = contentUrl; return this; }

        public Intent getIntent() {
            StringBuilder s = new StringBuilder(text == null ? "" : text);
            if (contentUrl != null) s.append(s.length() > 0 ? " " : "").append(contentUrl);
            return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, s.toString());
        }
    }
}
