package com.raldenor.andmob;

public final class R {
    public static final class array {
        public static final int addWays=0x7f040000;
        public static final int otpLength=0x7f040001;
        public static final int timeStep=0x7f040002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int ic_menu_add=0x7f020001;
        public static final int ic_menu_close_clear_cancel=0x7f020002;
        public static final int ic_menu_delete=0x7f020003;
        public static final int ic_menu_edit=0x7f020004;
        public static final int ic_menu_gallery=0x7f020005;
        public static final int ic_menu_info_details=0x7f020006;
        public static final int ic_menu_rotate=0x7f020007;
        public static final int ic_menu_view=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int lcd=0x7f02000a;
        public static final int logo=0x7f02000b;
        public static final int solid_black=0x7f02000f;
        public static final int solid_blue=0x7f02000d;
        public static final int solid_green=0x7f02000e;
        public static final int solid_grey=0x7f020010;
        public static final int solid_red=0x7f02000c;
    }
    public static final class id {
        public static final int actCodeEdit=0x7f070004;
        public static final int btnAddToken=0x7f070005;
        public static final int changepin_pinretry=0x7f07000b;
        public static final int changepin_pinset=0x7f07000a;
        public static final int cmmodechallenge=0x7f07002e;
        public static final int cmmodeotp=0x7f07002c;
        public static final int cmmodesign=0x7f07002d;
        public static final int deepnetlogo=0x7f070006;
        public static final int grouppinmode=0x7f070007;
        public static final int headerlogo=0x7f070015;
        public static final int lablemodeswitch=0x7f07001c;
        public static final int layoutmain=0x7f07000c;
        public static final int layoutotp=0x7f070013;
        public static final int layoutotpscrollpart=0x7f070014;
        public static final int layoutpin=0x7f07000d;
        public static final int lcdarea=0x7f070016;
        public static final int mainList=0x7f070020;
        public static final int omaddtoken=0x7f070029;
        public static final int omchangepin=0x7f070028;
        public static final int omexit=0x7f07002b;
        public static final int optionoff=0x7f070009;
        public static final int optionon=0x7f070008;
        public static final int osmtokenmanage=0x7f07002a;
        public static final int otppage_btngenerateotp=0x7f07001a;
        public static final int otppage_currenttoken=0x7f07001d;
        public static final int otppage_editsigndata=0x7f070017;
        public static final int otppage_edittokenpin=0x7f070018;
        public static final int otppage_tokeninfo=0x7f07001f;
        public static final int otppage_tokensync=0x7f07001e;
        public static final int otptextarea=0x7f070019;
        public static final int pinpage_btnpinok=0x7f070011;
        public static final int pinpage_editpinentered=0x7f070010;
        public static final int pinpage_footerlogo=0x7f070012;
        public static final int pinpage_headlogo=0x7f07000e;
        public static final int pinpage_pinprompt=0x7f07000f;
        public static final int progressbar_Horizontal=0x7f07001b;
        public static final int tokenAddStep1=0x7f070000;
        public static final int tokenNameEdit=0x7f070002;
        public static final int tokenSerialEdit=0x7f070003;
        public static final int tokenTypeSpinner=0x7f070001;
        public static final int tokeninfo_name=0x7f070021;
        public static final int tokeninfo_value=0x7f070022;
        public static final int tokenrowtextcurrent=0x7f070026;
        public static final int tokenrowtextname=0x7f070023;
        public static final int tokenrowtextserial=0x7f070025;
        public static final int tokenrowtextserialcaption=0x7f070024;
        public static final int viewtoken=0x7f070027;
    }
    public static final class layout {
        public static final int addtoken=0x7f030000;
        public static final int changepin=0x7f030001;
        public static final int main=0x7f030002;
        public static final int mantokens=0x7f030003;
        public static final int token_info_row=0x7f030004;
        public static final int token_list_row=0x7f030005;
        public static final int viewtoken=0x7f030006;
    }
    public static final class menu {
        public static final int mainoption=0x7f060000;
        public static final int modeoption=0x7f060001;
    }
    public static final class string {
        public static final int actCode=0x7f050006;
        public static final int addToenSpinnerPrompt=0x7f050002;
        public static final int addtokenWays=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int dialogNegative=0x7f050017;
        public static final int dialogPositive=0x7f050016;
        public static final int pinAlertInvalidPin=0x7f05000a;
        public static final int radio_pin_off=0x7f050009;
        public static final int radio_pin_on=0x7f050008;
        public static final int serviceURL=0x7f050003;
        public static final int tokenAddDialogInvalidACode=0x7f05001c;
        public static final int tokenAddDialogInvalidSeed=0x7f05001b;
        public static final int tokenAddDialogNoName=0x7f050018;
        public static final int tokenAddDialogNoSerial=0x7f05001a;
        public static final int tokenAddDialogNoURL=0x7f050019;
        public static final int tokenName=0x7f050004;
        public static final int tokenSeed=0x7f050007;
        public static final int tokenSerial=0x7f050005;
        public static final int tokenrowtextserialcaption=0x7f050015;
        public static final int txtbtngenotp=0x7f05000e;
        public static final int txtbtngenresponse=0x7f050010;
        public static final int txtbtngensign=0x7f05000f;
        public static final int txtchallengemode=0x7f05000b;
        public static final int txthintchallengecode=0x7f050013;
        public static final int txthintsigndata=0x7f050012;
        public static final int txthinttokenpin=0x7f050011;
        public static final int txtotpmode=0x7f05000d;
        public static final int txtsignmode=0x7f05000c;
        public static final int txtwarningemptypin=0x7f050014;
    }
}
