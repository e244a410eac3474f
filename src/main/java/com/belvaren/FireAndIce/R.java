package com.belvaren.FireAndIce;

/**
	Resource ID access helper class
**/
public final class R {
	
	public static final class attr {
		
	}
	
	public static final class drawable {
		public static final int icon = 0x7f020000;
		public static final int ouya_icon = 0x7f020001;
	}
	
	public static final class raw {
		public static final int fsound_btn_down_ogg = 0x7f030000;
		public static final int fsound_btn_up_ogg = 0x7f030001;
		public static final int fsound_gold_ogg = 0x7f030002;
		public static final int snd_die_mp3 = 0x7f030003;
		public static final int snd_die_ogg = 0x7f030004;
		public static final int snd_fan_mp3 = 0x7f030005;
		public static final int snd_fan_ogg = 0x7f030006;
		public static final int snd_gem1_mp3 = 0x7f030007;
		public static final int snd_gem1_ogg = 0x7f030008;
		public static final int snd_gem2_mp3 = 0x7f030009;
		public static final int snd_gem2_ogg = 0x7f03000a;
		public static final int snd_music2_mp3 = 0x7f03000b;
		public static final int snd_music_mp3 = 0x7f03000c;
		public static final int snd_off_mp3 = 0x7f03000d;
		public static final int snd_off_ogg = 0x7f03000e;
		public static final int snd_on_mp3 = 0x7f03000f;
		public static final int snd_on_ogg = 0x7f030010;
		public static final int snd_teleport_mp3 = 0x7f030011;
		public static final int snd_teleport_ogg = 0x7f030012;
		public static final int snd_win_mp3 = 0x7f030013;
		public static final int snd_win_ogg = 0x7f030014;
	}
	
}
