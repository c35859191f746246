package com.elnovan.tokyo;

final class Radio177879$15 implements RemoteTrackInfoTask.ResultListener {
    final AudioItem val$item;
    final Radio177879 this$0;

    Radio177879$15( Radio177879 radio, AudioItem item ) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onResult( StreamStats stats ) {
        this.this$0.showTrackInfo( this.val$item, stats );
    }

    @Override
    public final void onError( String html, int code ) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other error codes are
        // dropped.
        if ( code == -3 || code == -1 ) {
            this.this$0.lastBadHtml = html;
        }
    }
}
