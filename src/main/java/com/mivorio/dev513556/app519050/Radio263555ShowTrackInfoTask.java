package com.mivorio.dev513556.app519050;

final class Radio263555ShowTrackInfoTask
  implements Runnable
{
  final Radio263555 this$0;
  final AudioItem item;

  Radio263555ShowTrackInfoTask(Radio263555 paramRadio263555, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio263555;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    // Here the dialog is prepared before the fields are filled. Artist, album and year always stay
    // empty.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
