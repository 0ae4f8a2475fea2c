package com.fennorel.fofolstina;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.HashMap;

/**
 * FOFOLA Keyboard Service Class.
 * 
 */
public class Fofola extends InputMethodService implements KeyboardView.OnKeyboardActionListener, View.OnClickListener,
        ImageAdapterInterface {
    
    //The SharedPreferences identifier
    public static final String MyPREFERENCES = "MyPrefs";
    
    //The SharedPreferences flag identifier
    private static final String FofolaLanguageState = "fofolaLanguageState";
    
    //Custom FOFOLA keyboard view
    private MyKeyboardView kv;
    
    //The default standard keyboard object
    private Keyboard keyboard;    

    //Flag to hold the current state of the default keyboard
    private boolean caps = true;

    //Unused caps-lock flag
    private boolean mCapsLock;
    
    //Flag to keep track whether the default keyboard is in the caps-locked mode
    private boolean capsLock = false;
    
    //The InputMethodManager object
    private InputMethodManager mInputMethodManager;
    
    //The InputConnection object
    private InputConnection ic;
    
    //The text before the current cursor position (variable is used only for Fofolanguage processing)
    private String savedText;
    
    //Flag to keep track whether the default keyboard should be a "caps"
    private boolean shouldCaps = false;
    
    //The default QWERTY keyboard first special symbols layout
    private Keyboard keyboardSymbol;
    
    //The default QWERTY keyboard alternative special symbols layout
    private Keyboard keyboardAltSymbol;
    
    //The KeyboardMode enum instance
    public enum KeyboardMode {ALPHA, SYMBOL1, SYMBOL2};
    
    //The default keyboard mode
    private KeyboardMode keyboardMode = KeyboardMode.ALPHA;
    
    //The HashMap lexicon object
    private HashMap<String, String> lexicon = new HashMap<String, String>();
    
    //The RelativeLayout object for standard keyboard layout
    private RelativeLayout keyboardLayoutButton;
    
    //The LinearLayout object for the 'tuno' emoji layout button
    private LinearLayout tunoLayoutButton;
    
    //The LinearLayout object for the 'meflon' emoji layout button
    private LinearLayout meflonLayoutButton;
    
    //The LinearLayout object for the 'shouts' emoji layout button
    private LinearLayout shoutsLayoutButton;
    
    //The LinearLayout object for favorites emoji layout
    private LinearLayout favoritesLayoutButton;
    
    //The SwitchButton object
    private SwitchButton switchButton;
    
    //The ImageAdapter object
    private ImageAdapter imageAdapter;
    
    //The flag of the FOFOLANGUAGE state
    private boolean isFofolaOn = true;
    
    //The View object for the last selected layout button
    private View lastSelectedLayout;
    
    //The GridView object for GIF layout
    private GridView gifGridView;
    
    //The GridView object for emoji layout
    private GridView emojiGridView;
    
    //Timer variable used for holding the timestamp of the shift press
    private long millis;
    
    //The SharedPreferences object
    SharedPreferences sharedpreferences;

    /**
     * Main initialization of the FOFOLA.
     */
    @Override    
    public void onCreate() {
        super.onCreate();

        //Initialize the InputMethodManager object
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        //Access the device shared preferences
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        
        //Get the FOFOLANGUAGE state
        isFofolaOn = sharedpreferences.getBoolean(FofolaLanguageState, true);
        
        //Initialize the lexicon which represents basic text replacement model
        initializeLexicon();
        
    }
    
    /**
     * Create and return the view hierarchy used for the input view.
     * 
     * @return the fofola keyboard layout
     */
    @Override
    public View onCreateInputView() {

        //Initialize the current FOFOLA layout
        View fofolaKeyboardLayout = getLayoutInflater().inflate(R.layout.keyboard, null);
        
        //Get the specific keyboard view
        kv = fofolaKeyboardLayout.findViewById(R.id.keyboard);
        
        //Retrieve default QWERTY keyboard layout
        keyboard = new Keyboard(this, R.xml.qwerty);
        
        //Retrieve special symbols QWERTY keyboard first layout
        keyboardSymbol = new Keyboard(this, R.xml.symbol);
        
        //Retrieve special symbols QWERTY keyboard second layout
        keyboardAltSymbol = new Keyboard(this, R.xml.alt_symbol);
        
        //Set the keyboard according to the actual keyboard mode
        switch(keyboardMode){
        // This restores the layout that was showing before the view was recreated; keyboardMode
        // outlives the view.
        case ALPHA:
            kv.setKeyboard(keyboard);
            break;
        case SYMBOL1:
            kv.setKeyboard(keyboardSymbol);
            break;
        case SYMBOL2:
            kv.setKeyboard(keyboardAltSymbol);
            break;
        default:
            kv.setKeyboard(keyboard);
            break;
        }
        
        //Initialize the GIF layout adapter with the GridView
        gifGridView = fofolaKeyboardLayout.findViewById(R.id.gifLayout);
        // The GIFS adapter fills the GIF grid; the emoji groups get theirs in onClick.
        gifGridView.setAdapter(new ImageAdapter(Fofola.this, ImageAdapter.GIFS, this));
        
        //Initialize the emoji layout adapter with the GridView
        imageAdapter = new ImageAdapter(Fofola.this, ImageAdapter.EMOJI_TUNO, this);
        emojiGridView = fofolaKeyboardLayout.findViewById(R.id.emojiLayout);
        emojiGridView.setAdapter(imageAdapter);
        
        //Assign the specific content layout
        keyboardLayoutButton = fofolaKeyboardLayout.findViewById(R.id.keyboardLayoutButton);
        tunoLayoutButton = fofolaKeyboardLayout.findViewById(R.id.emojiTunoLayoutButton);
        meflonLayoutButton = fofolaKeyboardLayout.findViewById(R.id.emojiMeflonLayoutButton);
        shoutsLayoutButton = fofolaKeyboardLayout.findViewById(R.id.shoutsLayoutButton);
        favoritesLayoutButton = fofolaKeyboardLayout.findViewById(R.id.favoritesLayoutButton);
        
        //Assign the specific switch button
        switchButton = fofolaKeyboardLayout.findViewById(R.id.switchButton);
        
        //Bind all assigned layout buttons to the listener
        keyboardLayoutButton.setOnClickListener(this);
        tunoLayoutButton.setOnClickListener(this);
        meflonLayoutButton.setOnClickListener(this);
        shoutsLayoutButton.setOnClickListener(this);
        favoritesLayoutButton.setOnClickListener(this);
        
        //Default selected layout
        keyboardLayoutButton.setSelected(true);
        
        //Default fofolanguage switch button state
        switchButton.setChecked(isFofolaOn);
        
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {    
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {  
                
                //Set ON/OFF text Fofolanguage for the toast message
                String fofolaStateString = getString(R.string.fofola_language_off);
                
                if(isChecked){
                    fofolaStateString = getString(R.string.fofola_language_on);
                } else {
                    // Turning the switch off drops the word typed so far, so turning it on again
                    // does not rewrite text from before.
                    savedText = null;
                }
                
                 //set the FOFOLANGUAGE switch state
                isFofolaOn = isChecked;
                
                //Save the FOFOLANGUAGE switch state
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(FofolaLanguageState, isFofolaOn);
                // commit() writes synchronously, so onCreate of the next service instance reads
                // the new state.
                editor.commit();
                
                Toast.makeText(Fofola.this, fofolaStateString, Toast.LENGTH_SHORT).show();
            }
        });
        
        //Register the default keyboard listener
        kv.setOnKeyboardActionListener(this);
        
        //Set standard caps-ies layout
        kv.setShifted(caps);
        kv.invalidateAllKeys();

        return fofolaKeyboardLayout;
    }
    
    /**
     * Reset the Fofolanguage saved text and close the keyboard view when the input finishes.
     */
    @Override
    public void onFinishInput() {
        super.onFinishInput();
        // Dropping the saved word stops a later field from rewriting text typed in this one.
        savedText = null;
        if (kv != null) {
            kv.closing();
        }
    }
    
    /**
     * Listener callback on any key input event which is called when touching a potential keyboard key.
     * 
     * @param primaryCode the code of the touched keyboard value
     */
    @Override    
    public void onPress(int primaryCode) {  
        //Non-printable characters and special keyboard buttons
        if(primaryCode == Keyboard.KEYCODE_SHIFT) {
            kv.setPreviewEnabled(false);
            // The press time is recorded here so onRelease can tell a long hold (caps lock) from a
            // tap.
            millis = System.currentTimeMillis();
        } else if( primaryCode == Keyboard.KEYCODE_DELETE || primaryCode == 123456 || primaryCode == -101  
                || primaryCode == 32 || primaryCode == Keyboard.KEYCODE_DONE || primaryCode == 123460 || primaryCode == 123457 || primaryCode == 123458) {
            kv.setPreviewEnabled(false);
        } else if(primaryCode != Keyboard.KEYCODE_SHIFT && primaryCode != 32 && primaryCode != Keyboard.KEYCODE_DELETE && !kv.isPreviewEnabled()){
            kv.setPreviewEnabled(true);
        }     
    }
    
    /**
     * Listener callback on any key release event which is called when releasing any keyboard key.
     * 
     * @param primaryCode the code of the released keyboard value
     */
    @Override    
    public void onRelease(int primaryCode) {
        //Simple check for preview show
        if(!kv.isPreviewEnabled() && primaryCode != Keyboard.KEYCODE_SHIFT && primaryCode != 32 && primaryCode != Keyboard.KEYCODE_DELETE){
            kv.setPreviewEnabled(true);
        }
        
        //Check the state of the caps-button
        if(primaryCode == Keyboard.KEYCODE_SHIFT && millis != 0) {
            //Set caps-locked feature
            if(System.currentTimeMillis() - millis >= 500) {
                // A hold of 500 ms or more toggles caps lock. caps follows the lock, so a long
                // press also turns shift on or off.
                capsLock = !capsLock;                
                kv.setCaps(capsLock);
                caps = capsLock;
                kv.setShifted(caps);
                kv.invalidateAllKeys();
                //Toggle the caps-button back to normal mode
            } else if (capsLock) {
                capsLock = !capsLock;
                kv.setCaps(capsLock);
            }
            millis = 0;
        }
    }
    
    /**
     * MyKeyboardView key listener.
     * Override the default 'onKey' keyboard event.
     * 
     * @param primaryCode the code of the pressed keyboard value
     * @param keyCodes the codes of the pressed key and its nearby keys
     */
    @Override    
    public void onKey(int primaryCode, int[] keyCodes) {
        
        //get the input connection
        ic = getCurrentInputConnection();
        
        char code;
        switch (primaryCode) {
            case -101:
                //Switch to the next input method
                mInputMethodManager.switchToNextInputMethod(getToken(), false);
                break;
            case Keyboard.KEYCODE_DELETE:
                //Delete the selection, or else the character at cursor position
                if(TextUtils.isEmpty(ic.getSelectedText(0))){
                    ic.deleteSurroundingText(1, 0);
                } else {
                    ic.commitText("", 1);
                    //The saved word no longer matches the text
                    savedText = null;
                }
                
                //Evaluate shifting based on the specific situation
                evaluateShifting();
                
                //Fofolanguage save text processing
                if(savedText != null && savedText.length() > 0){
                    // Keeps the saved word in step with a backspace. If the deleted character was
                    // typed before the word started, this removes one character too many from the
                    // saved text.
                    savedText = removeLastChar(savedText);
                }
                
                break;
             
            case Keyboard.KEYCODE_SHIFT: 
                caps = !caps;
                // Shifts the alphabet keyboard object even when a symbol layout is showing.
                keyboard.setShifted(caps);
                kv.invalidateAllKeys();
                break;
                
            case Keyboard.KEYCODE_DONE:
                //Special treatment for next line
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));                
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                //A new line ends the word, so the saved text does not run into the next line
                savedText = null;
                
                //Shift the keyboard after next line
                shiftKeyboard(true);
                
                break;
                
            case 123456:
            case 123460:
                kv.setKeyboard(keyboardSymbol);
                keyboardMode = KeyboardMode.SYMBOL1;
                break;
            case 123457:
                kv.setKeyboard(keyboard);
                keyboardMode = KeyboardMode.ALPHA;
                break;
            case 123458:
                kv.setKeyboard(keyboardAltSymbol);
                keyboardMode = KeyboardMode.SYMBOL2;
                break;
                
             // Special keys
            case 123461:
                insertSpecialSign("•");
                break;
            case 123462:
                insertSpecialSign("√");
                break;
            case 123463:
                insertSpecialSign("π");
                break;
            case 123464:
                insertSpecialSign("÷");
                break;
            case 123465:
                insertSpecialSign("›");
                break;
            case 123466:
                insertSpecialSign("€");
                break;
            case 123467:
                insertSpecialSign("ˆ");
                break;
            case 123468:
                insertSpecialSign("™");
                break;
                
            default:
                // Any other code is committed as a single char. A code above 0xFFFF would be cut
                // to its low 16 bits.
                code = (char) primaryCode;

                if (Character.isLetter(code) && caps) {
                    code = Character.toUpperCase(code);   
                    // A one-shot shift is cleared after one capital letter. Caps lock keeps it on.
                    if (!capsLock) {
                        caps = !caps;
                        keyboard.setShifted(caps);
                        kv.invalidateAllKeys();
                    }
                }
                // Space, comma, period, exclamation and question mark (32, 44, 46, 33, 63) end a
                // word. The saved text is rewritten before the ending character itself is
                // committed, so the delete count covers only the word.
                if(primaryCode == 32 || primaryCode == 44 || primaryCode == 46 || primaryCode == 33 || primaryCode == 63){
                    if(isFofolaOn) {
                        //Text Fofolanguage processing
                        checkTextForFofolanguage(savedText);
                    }
                    
                    if(primaryCode == 32 || primaryCode == 44){
                        if(shouldCaps){
                            shouldCaps = false;
                            //Set caps-ies shiftable layout
                            caps = true;
                            keyboard.setShifted(caps);
                            
                            if(keyboardMode != KeyboardMode.ALPHA){
                                keyboardMode = KeyboardMode.ALPHA;
                                kv.setKeyboard(keyboard);
                            }
                            kv.invalidateAllKeys(); 
                        } else if(ic.getSelectedText(0) == null) {
                            //Check previous character for shifting the keyboard layout
                            CharSequence prevChar = ic.getTextBeforeCursor(1, 0);
                            if(prevChar.length() > 0 && isPunctuation(prevChar.charAt(0))){
                                shiftKeyboard(true);
                            }
                        }
                    }else if(!capsLock){ 
                        // Period, exclamation and question mark set a pending capital. It is
                        // applied by the next space or comma, unless caps lock is on.
                        shouldCaps = true;
                    }                   
                } else {
                    if(shouldCaps){
                        shouldCaps = false;
                    }
                    //Saving text for Fofolanguage    
                    insertText(String.valueOf(code));
                }
                //Insert character at cursor position
                ic.commitText(String.valueOf(code),1);                
        }
    }
    
    /**
     * Not used.
     */
    @Override    
    public void onText(CharSequence text) {  
    }
    
    /**
     * Not used.
     */
    @Override    
    public void swipeLeft() {        
    }
    
    /**
     * Not used.
     */
    @Override    
    public void swipeRight() {       
    }
    
    /**
     * Not used.
     */
    @Override    
    public void swipeDown() {       
    }
    
    /**
     * Not used.
     */
    @Override    
    public void swipeUp() {        
    }

    /**
     * Inserting special-sign characters at cursor position related to the FOFOLANGUAGE.
     * 
     * @param s String charachter which is inserted
     */
    private void insertSpecialSign(CharSequence s) {
        insertText(s.toString());
        ic.commitText(s,1);
    }
    
    /**
     * Inserting text at actual cursor position related to the FOFOLANGUAGE.
     * 
     * @param s String charachter which is inserted
     */
    private void insertText(String s) {
        //Save text at cursor position if we will use FOFOLANGUAGE       
        if(isFofolaOn) {
            if(savedText != null){
                // Text builds up until an ending character, backspace or the end of input resets
                // or trims it. While Fofolanguage is off, nothing is saved.
                savedText += s;
            } else {
                savedText = s;
            }
        }
    }
    
    /**
     * Initialize the lexicon which represents basic text replacement model of the FOFOLANGUAGE.
     */
    private void initializeLexicon(){
        // "ch" keys map to themselves, so text with "ch" goes through the replace path unchanged.
        lexicon.put("ch", "ch");
        lexicon.put("CH", "CH");
        lexicon.put("Ch", "Ch");
        
        lexicon.put("kofo", "fofo");
        lexicon.put("Kofo", "Fofo");
        lexicon.put("kofola", "fofola");
        lexicon.put("Kofola", "Fofola");
        lexicon.put("KOFOLA", "FOFOLA");
        
        lexicon.put("s", "f");
        lexicon.put("S", "F");
        lexicon.put("z", "f");
        lexicon.put("Z", "F");
        lexicon.put("c", "f");
        lexicon.put("C", "F");
        lexicon.put("š", "f");
        lexicon.put("Š", "F");
        lexicon.put("ž", "f");
        lexicon.put("Ž", "F");
        lexicon.put("č", "f");
        lexicon.put("Č", "F");
        
        lexicon.put("pr", "pf");
        lexicon.put("Pr", "Pf");
        lexicon.put("PR", "PF");
        lexicon.put("př", "pf");
        lexicon.put("Př", "Pf");
        lexicon.put("PŘ", "PF");
    }
    
    /**
     * Text replacement processing ensuring the application of the FOFOLA based upon
     * the saved text at actual cursor position.
     * 
     * @param s Last saved text at actual cursor position
     */
    private void checkTextForFofolanguage(String s) {
        
        boolean foundCh;
        // HashMap iteration order is unspecified, so the order keys are applied is not fixed. "s"
        // to "f" can run before or after the longer keys that contain those letters, and the
        // result may differ.
        for (String c : lexicon.keySet()) {
            //searching for key text in the lexicon HashMap
            foundCh = false;
            if (savedText != null && savedText.contains(c)) {
                
                //specific checking for 'CH' specific group of characters can not be replaces
                if (c.equalsIgnoreCase("c")) {
                    int index = -1;
                    // Walks every occurrence of the key, not just the first, so "cat chat" still
                    // counts as holding "ch". One "c" followed by "h" or "H" anywhere blocks
                    // replacing every "c" in the saved text; an uppercase "C" key is checked
                    // against both cases the same way.
                    while ((index = savedText.indexOf(c, index + 1)) != -1) {
                        if (savedText.indexOf("h", index + 1) == index + 1) {
                            foundCh = true;
                            break;
                        } else if (savedText.indexOf("H", index + 1) == index + 1) {
                            foundCh = true;
                            break;
                        }
                    }
                }
                // specific handling for not specific group of characters (currently only CH)
                if (!foundCh) {
                    
                    //text replacement according to the replacement model
                    savedText = savedText.replace(c, lexicon.get(c));
                    // Deletes as many characters as the replaced word now has and commits it in
                    // place. This matches the typed word only while each replacement keeps its
                    // key's length: "kofola" to "fofola" is 6 for 6, "pr" to "pf" is 2 for 2. The
                    // loop can run this once per matching key, each time on the text already
                    // rewritten.
                    ic.deleteSurroundingText(savedText.length(), 0);
                    ic.commitText(savedText, 1);
                }
            }
        }
        
        //reset the saved text at cursor position after text ending character was pressed
        savedText = null;
    }
    
    /**
     * Removing the last character from the FOFOLANGUAGE saved text.
     * 
     * @param s String text
     * @return the modified text string
     */
    private String removeLastChar(String s) {
        // Throws on an empty string; the caller checks the length first.
        return s.substring(0, s.length() - 1);
    }
    
    /**
     * Listener callback on the keyboard and emoji layout button click events.
     * 
     * @param v the view object of the pressed layout button
     */
    @Override
    public void onClick(View v) {
        
        // Based on the clicked layout button set up the specific group
        if(v == keyboardLayoutButton && lastSelectedLayout != keyboardLayoutButton) {
            lastSelectedLayout = keyboardLayoutButton;
            
            tunoLayoutButton.setSelected(false);
            meflonLayoutButton.setSelected(false);
            shoutsLayoutButton.setSelected(false);
            favoritesLayoutButton.setSelected(false);            
            
            // Both grids are hidden here, but emoji groups only hide the keyboard. The GIF grid is
            // never made visible in this method.
            gifGridView.setVisibility(View.INVISIBLE);
            emojiGridView.setVisibility(View.INVISIBLE);
            kv.setVisibility(View.VISIBLE);
            
            keyboardLayoutButton.setSelected(true);
        } else if(v == tunoLayoutButton && lastSelectedLayout != tunoLayoutButton) {
            lastSelectedLayout = tunoLayoutButton;
            
            keyboardLayoutButton.setSelected(false);
            meflonLayoutButton.setSelected(false);
            shoutsLayoutButton.setSelected(false);
            favoritesLayoutButton.setSelected(false);
            
            emojiGridView.setVisibility(View.VISIBLE);
            kv.setVisibility(View.INVISIBLE);
            
            // Each group gets a new adapter, and imageAdapter is replaced, so notifyDataChanged
            // refreshes only the group shown.
            imageAdapter = new ImageAdapter(Fofola.this, ImageAdapter.EMOJI_TUNO, this);
            emojiGridView.setAdapter(imageAdapter);
            
            tunoLayoutButton.setSelected(true);
        } else if(v == meflonLayoutButton && lastSelectedLayout != meflonLayoutButton) {
            lastSelectedLayout = meflonLayoutButton;
            
            tunoLayoutButton.setSelected(false);
            keyboardLayoutButton.setSelected(false);
            shoutsLayoutButton.setSelected(false);
            favoritesLayoutButton.setSelected(false);
            
            emojiGridView.setVisibility(View.VISIBLE);
            kv.setVisibility(View.INVISIBLE);
            
            imageAdapter = new ImageAdapter(Fofola.this, ImageAdapter.EMOJI_MEFLON, this);
            emojiGridView.setAdapter(imageAdapter);
            
            meflonLayoutButton.setSelected(true);
        } else if(v == shoutsLayoutButton && lastSelectedLayout != shoutsLayoutButton) {
            lastSelectedLayout = shoutsLayoutButton;
            
            meflonLayoutButton.setSelected(false);
            tunoLayoutButton.setSelected(false);
            keyboardLayoutButton.setSelected(false);
            favoritesLayoutButton.setSelected(false);
            
            emojiGridView.setVisibility(View.VISIBLE);
            kv.setVisibility(View.INVISIBLE);
            
            imageAdapter = new ImageAdapter(Fofola.this, ImageAdapter.EMOJI_SHOUTS, this);
            emojiGridView.setAdapter(imageAdapter);
            
            shoutsLayoutButton.setSelected(true);
        } else if(v == favoritesLayoutButton && lastSelectedLayout != favoritesLayoutButton) {
            lastSelectedLayout = favoritesLayoutButton;
            
            meflonLayoutButton.setSelected(false);
            tunoLayoutButton.setSelected(false);
            keyboardLayoutButton.setSelected(false);
            shoutsLayoutButton.setSelected(false);
            
            emojiGridView.setVisibility(View.VISIBLE);
            kv.setVisibility(View.INVISIBLE);
            
            imageAdapter = new ImageAdapter(Fofola.this, ImageAdapter.EMOJI_FAVOURITES, this);
            emojiGridView.setAdapter(imageAdapter);
            
            favoritesLayoutButton.setSelected(true);
        }
    }
    
    /**
     * Helper to get the token from the app window.
     * 
     * @return the token object
     */
    private IBinder getToken() {
        // getWindow returns the input method's Dialog. Its window token lets
        // switchToNextInputMethod act for this service, and null is returned while no window
        // exists.
        final Dialog dialog = getWindow();
        if (dialog == null) {
            return null;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        return window.getAttributes().token;
    }
    
    /**
     * Evaluate and shift keyboard if needed.
     */
    private void evaluateShifting(){
        // getTextBeforeCursor may return null when there is no connection, which would throw here.
        CharSequence textBeforeCurrentPosition = ic.getTextBeforeCursor(2,0);
        // Two characters before the cursor: shift after ". ", "! ", "? " or right after a line
        // break. Otherwise unshift.
        if(textBeforeCurrentPosition.length() == 2) {
            if((textBeforeCurrentPosition.charAt(1) == ' ' && isPunctuation(textBeforeCurrentPosition.charAt(0))) || isNewLine(textBeforeCurrentPosition.charAt(1))){
                shiftKeyboard(true);
            }else if(caps){
                shiftKeyboard(false);
            }
        } else if(textBeforeCurrentPosition.length() == 1){
            if(isNewLine(textBeforeCurrentPosition.charAt(0))){
                shiftKeyboard(true);
            }
        } else if(textBeforeCurrentPosition.length() == 0){
            shiftKeyboard(true);
        } else if(caps){
            shiftKeyboard(false);
        }
    }
    
    /**
     * Set the shifted state of the keyboard and redraw it.
     */
    private void shiftKeyboard(boolean shift){
        // Calls kv.setShifted, unlike the shift key, which shifts only the alphabet keyboard
        // object.
        caps = shift;
        kv.setShifted(caps);
        kv.invalidate();
    }
    
    /**
     * Helper function to check the sign type.
     * 
     * @param c the character
     * @return true only if the signs are ! ? or .
     */
    private boolean isPunctuation(char c) {
        // Only sentence-ending marks count; comma does not.
        return (c == '!' || c == '?' || c == '.');
    }
    
    /**
     * Helper function to check the sign type.
     * 
     * @param c the character
     * @return true only if signs are new line or carriage return
     */
    private boolean isNewLine(char c) {
        return (c == '\n' || c == '\r');
    }
    
    /**
     * Refresh the emoji grid after the adapter data changed.
     */
    @Override
    public void notifyDataChanged() {
        imageAdapter.notifyDataSetChanged();
        emojiGridView.invalidate();
    }
}
