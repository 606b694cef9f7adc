/*
 * Collects an organization's registration details from a form, shows a clear button beside each of
 * five required fields only while that field holds text, and submits the form through the
 * PersonalRequest service. onCreate wires every button to the shared onClick dispatcher and
 * attaches a ClearButtonWatcher to each clearable field. onClick routes the confirm button to
 * register, which checks the fields in screen order and then the agreement box before sending one
 * encoded request. On a successful response the activity shows a toast and closes itself.
 */
package com.jr.bookstore.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

public class OrganizationRegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each field is looked up once in onCreate; register reads their current text only at submit
     * time.
     */
    private EditText ipEt;
    private EditText phoneEt;
    private EditText emailEt;
    private EditText registerNameEt;
    private EditText companyNameEt;
    private EditText remarkEt;
    private CheckBox agreeCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_register);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ipEt = findViewById(R.id.et_ip);
        // Each clearable field gets the same three steps: find its clear button, route its clicks
        // to onClick, and attach a watcher that toggles the button as the text changes. The remark
        // field gets none, and register does not require it to be filled.
        View clearIpBtn = findViewById(R.id.btn_clear_ip);
        clearIpBtn.setOnClickListener(this);
        ipEt.addTextChangedListener(new ClearButtonWatcher(clearIpBtn));
        phoneEt = findViewById(R.id.et_phone);
        View clearPhoneBtn = findViewById(R.id.btn_clear_phone);
        clearPhoneBtn.setOnClickListener(this);
        phoneEt.addTextChangedListener(new ClearButtonWatcher(clearPhoneBtn));
        emailEt = findViewById(R.id.et_email);
        View clearMailBtn = findViewById(R.id.btn_clear_mail);
        clearMailBtn.setOnClickListener(this);
        emailEt.addTextChangedListener(new ClearButtonWatcher(clearMailBtn));
        registerNameEt = findViewById(R.id.et_register_name);
        View clearNameBtn = findViewById(R.id.btn_clear_name);
        clearNameBtn.setOnClickListener(this);
        registerNameEt.addTextChangedListener(new ClearButtonWatcher(clearNameBtn));
        companyNameEt = findViewById(R.id.et_company_name);
        View clearCompanyBtn = findViewById(R.id.btn_clear_company);
        clearCompanyBtn.setOnClickListener(this);
        companyNameEt.addTextChangedListener(new ClearButtonWatcher(clearCompanyBtn));
        remarkEt = findViewById(R.id.et_remark);
        agreeCb = findViewById(R.id.cb_agreement);
        findViewById(R.id.btn_agreement).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A clear button empties its field, and that text change makes the field's watcher hide
        // the button again.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear_ip:
                ipEt.setText("");
                break;
            case R.id.btn_clear_phone:
                phoneEt.setText("");
                break;
            case R.id.btn_clear_mail:
                emailEt.setText("");
                break;
            case R.id.btn_clear_name:
                registerNameEt.setText("");
                break;
            case R.id.btn_clear_company:
                companyNameEt.setText("");
                break;
            case R.id.btn_agreement:
                startActivity(new Intent(this, AgreementActivity.class));
                break;
            case R.id.btn_confirm:
                register();
                break;
            default:
                break;
        }
    }

    private void register() {
        // Fields are validated in screen order and the first empty one stops the submission with
        // its prompt and focus. For example, a form with both phone and email empty reports only
        // the phone. Only length zero counts as empty, so a field holding just spaces passes.
        String ip = ipEt.getText().toString();
        if (ip.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_ip, Toast.LENGTH_SHORT).show();
            ipEt.requestFocus();
            return;
        }
        String phone = phoneEt.getText().toString();
        if (phone.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_phone, Toast.LENGTH_SHORT).show();
            phoneEt.requestFocus();
            return;
        }
        String email = emailEt.getText().toString();
        if (email.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_email, Toast.LENGTH_SHORT).show();
            emailEt.requestFocus();
            return;
        }
        String registerName = registerNameEt.getText().toString();
        if (registerName.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_register_name, Toast.LENGTH_SHORT).show();
            registerNameEt.requestFocus();
            return;
        }
        String companyName = companyNameEt.getText().toString();
        if (companyName.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_company_name, Toast.LENGTH_SHORT).show();
            companyNameEt.requestFocus();
            return;
        }
        // The remark may be empty and is sent as it is; the agreement box is checked only after
        // all five required fields have passed.
        String remark = remarkEt.getText().toString();
        if (!agreeCb.isChecked()) {
            Toast.makeText(this, R.string.prompt_check_agreement, Toast.LENGTH_SHORT).show();
        } else {
            // The request is queued rather than run inline, so register returns at once. Success
            // is handled only in onResponseRight, which shows a toast and closes the form.
            RetrofitHelper.create(PersonalRequest.class).organizationRegister(new RequestEntity.Builder()
                    .setIp(ip).setPhoneNumber(phone).setEmail(email).setUserName(registerName)
                    .setCompanyName(companyName).setRemark(remark).build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this, true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                            Toast.makeText(OrganizationRegisterActivity.this, R.string.prompt_organization_register_succeeded, Toast.LENGTH_SHORT).show();
                            OrganizationRegisterActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Shows or hides one clear button according to whether its field is empty after every edit,
     * including the setText("") calls made from onClick.
     */
    private class ClearButtonWatcher implements TextWatcher {

        private View clearBtn;

        ClearButtonWatcher(View clearBtn) {
            this.clearBtn = clearBtn;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Visibility changes only on a transition: text appearing while the button is GONE
            // shows it, and text becoming empty while it is VISIBLE hides it. A button in any
            // other state, such as INVISIBLE, is left as it is.
            if (s.length() > 0 && clearBtn.getVisibility() == View.GONE) {
                clearBtn.setVisibility(View.VISIBLE);
            } else if (s.length() == 0 && clearBtn.getVisibility() == View.VISIBLE) {
                clearBtn.setVisibility(View.GONE);
            }
        }
    }
}
