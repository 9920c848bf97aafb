/*
 * Exposes Facebook login, Graph API requests, share and game-request dialogs and access-token
 * queries to Lua as a library. invoke registers seven functions under the name given as its first
 * argument, and each forwards to a private method that reads its arguments from the Lua stack.
 * Results arrive later through Facebook callbacks. These build event maps with name "fbconnect"
 * and a type field, and dispatchEvent queues each map as a runtime task that calls the saved Lua
 * listener with it as a table. The constructor sets up the SDK and one CallbackManager that login
 * and both dialogs share; onActivityResult feeds it so those callbacks fire. onDestroy discards
 * the listener.
 */
package plugin.tpnfacebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaReference;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LuaLoader implements JavaFunction, TPNActivityListener {
    /*
     * Variáveis
     */
    private final CallbackManager callbackManager;

    /**
     * Holds the Lua function saved by setFBConnectListener. dispatchEventSync calls it only while
     * it is valid, and onDestroy discards it.
     */
    private LuaReference moduleListener = new LuaReference();


    public LuaLoader() {
        // Registering as an activity listener is what routes onActivityResult, and with it login
        // and dialog results, into this object.
        TPNEnvironment.registerActivityListeners(this);

        FacebookSdk.sdkInitialize(TPNEnvironment.getActivity()
                                                .getApplicationContext());

        // Registra os callbacks de login
        this.callbackManager = CallbackManager.Factory.create();
        // The login callback is registered once on the shared callbackManager; the dialogs
        // register their own callbacks on the same manager.
        LoginManager.getInstance()
                    .registerCallback(this.callbackManager, new FacebookLoginCallback());
    }

    /*
     * Métodos
     */
    private HashMap<Object, Object> createFbEvent() {
        // Every event carries name "fbconnect"; callers add a type and their own fields.
        HashMap<Object, Object> event = new HashMap<Object, Object>();
        event.put("name", "fbconnect");

        return event;
    }

    /**
     * Builds a session event whose phase is one of "login", "loginCancelled", "loginFailed" or
     * "logout" in this class.
     */
    private Map<Object, Object> createLoginEvent(String phase) {
        HashMap<Object, Object> event = this.createFbEvent();
        event.put("type", "session");
        event.put("phase", phase);

        return event;
    }

    private void dispatchEvent(final Map<Object, Object> event) {
        // Facebook callbacks receive no LuaState, so the event is handed to a runtime task that
        // supplies one and delivers it there.
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaLoader.this.dispatchEventSync(runtime.getLuaState(), event);
            }
        });
    }

    /**
     * Pushes the listener, then the event as a table, and calls it with one argument and no
     * results. When no listener is saved, the event is dropped.
     */
    private void dispatchEventSync(LuaState L, Map<Object, Object> event) {
        if (this.moduleListener.valid()) {
            this.moduleListener.get(L);

            LuaTools.pushMapAsTable(L, event);

            L.call(1, 0);
        }
    }

    /**
     * Always returns one Lua value: a table with the token fields, or nil when no user is logged
     * in.
     */
    private int getCurrentAccessToken(LuaState L) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Se houver um token de acesso, cria uma tabela e a completa
        if (accessToken != null) {
            L.newTable();

            // Adiciona permissões definidas
            LuaTools.pushSetAsTable(L, accessToken.getPermissions());
            // setField(-2) stores the value on top into the table just below it and pops the
            // value, so the table is back on top for the next field.
            L.setField(-2, "grantedPermissions");

            // Adiciona permissões negadas
            LuaTools.pushSetAsTable(L, accessToken.getDeclinedPermissions());
            L.setField(-2, "declinedPermissions");

            // Adiciona ID do app
            L.pushString(accessToken.getApplicationId());
            L.setField(-2, "appId");

            // Adiciona o token
            L.pushString(accessToken.getToken());
            L.setField(-2, "token");

            // Adiciona o ID do usuário
            L.pushString(accessToken.getUserId());
            L.setField(-2, "userId");
        } else {
            // Retorna nil, informando que não há um token de acesso
            L.pushNil();
        }

        return 1;
    }

    @Nullable
    private Uri getUri(String uri) {
        // A missing link gives a null Uri, so the shared content has no URL.
        return uri != null ? Uri.parse(uri) : null;
    }

    private int hasAccessToken(LuaState L) {
        // Se houver um token atual, retorna verdadeiro
        L.pushBoolean(AccessToken.getCurrentAccessToken() != null);

        return 1;
    }

    /**
     * Matching is exact and case-sensitive. "GET", "POST" and "DELETE" map to HttpMethod values,
     * while something like "get" or "PUT" throws a RuntimeException back into the Lua call.
     */
    private HttpMethod httpMethodFromString(String method) {
        HttpMethod httpMethod;

        switch (method) {
            case "GET":
                httpMethod = HttpMethod.GET;
                break;
            case "POST":
                httpMethod = HttpMethod.POST;
                break;
            case "DELETE":
                httpMethod = HttpMethod.DELETE;
                break;
            default:
                throw new RuntimeException("Unsupported HTTP Method: " + method);
        }

        return httpMethod;
    }

    /**
     * Arguments are (1) an array of permission strings and (2) an optional publish flag. setTop(2)
     * pads a missing flag with nil, which toBoolean reads as false, so read permissions are
     * requested. The outcome returns later as a session event from FacebookLoginCallback, and
     * nothing is returned to Lua.
     */
    private int login(LuaState L) {
        // Define o "top" para 2
        L.setTop(2);

        // Captura a lista de permissões solicitadas
        ArrayList<String> permissions   = LuaTools.checkArray(L, 1, String.class);
        final boolean     publishRights = L.toBoolean(2);

        // Solicita as permissões adequadas
        if (publishRights) {
            LoginManager.getInstance()
                        .logInWithPublishPermissions(TPNEnvironment.getActivity(), permissions);
        } else {
            LoginManager.getInstance()
                        .logInWithReadPermissions(TPNEnvironment.getActivity(), permissions);
        }

        return 0;
    }

    /**
     * Dispatches synchronously on the calling LuaState, so the listener sees the "logout" event
     * before this Lua call returns, unlike the queued login events.
     */
    private int logout(LuaState L) {
        LoginManager.getInstance()
                    .logOut();

        // Dispara o evento de logout
        this.dispatchEventSync(L, this.createLoginEvent("logout"));

        return 0;
    }

    /**
     * Arguments are a graph path, a method name and a parameter table. Nothing is returned to Lua;
     * the result arrives later as a "request" event.
     */
    private int request(LuaState L) {
        final String graphPath;
        final HttpMethod method;
        final Bundle parameters;

        // Captura os argumentos
        graphPath = L.checkString(1);
        method = this.httpMethodFromString(L.checkString(2));
        parameters = LuaTools.checkBundle(L, 3);

        // Define o callback
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                HashMap<Object, Object> event = LuaLoader.this.createFbEvent();

                event.put("type", "request");

                // On error, "response" holds the recovery message and isError is true, with raw
                // code, subcode and message under underscore-prefixed keys. On success, "response"
                // is the raw response string.
                if (error != null) {
                    event.put("isError", true);
                    event.put("response", error.getErrorRecoveryMessage());

                    event.put("_errorCode", error.getErrorCode());
                    event.put("_subErrorCode", error.getSubErrorCode());
                    event.put("_errorMessage", error.getErrorMessage());
                } else {
                    event.put("response", response.getRawResponse());
                }

                LuaLoader.this.dispatchEvent(event);
            }
        };

        // Cria uma requisição do grafo
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, parameters,
                                                     method, callback, null);

        // Envia a requisição de modo assíncrono
        graphRequest.executeAsync();

        return 0;
    }

    /**
     * Trims the stack to the first argument before saving it as the listener.
     */
    private int setFBConnectListener(LuaState L) {
        // Define o "top" para 1
        L.setTop(1);

        // Salva a função
        this.moduleListener.save(L);

        return 0;
    }

    /**
     * Arguments are (1) a dialog name, (2) an options table and (3) a third value. "requests"
     * opens a game-request dialog built from the options; any other name opens a link-share dialog
     * that uses the options' "description" and "link".
     */
    private int showDialog(LuaState L) {
        // Define o "top" para 3
        L.setTop(3);

        final String  dialogName = L.checkString(1);
        L.getProxy(3);

        if (dialogName.equals("requests")) {
            GameRequestContent.Builder builder = new GameRequestContent.Builder();

            // Captura o campo "to"
            L.getField(2, "to");
            if (!L.isNil(-1)) {
                // Adiciona os destinatários
                ArrayList<String> recipients = LuaTools.checkArray(L, -1, String.class);
                builder.setRecipients(recipients);
            }
            L.pop(1);

            L.getField(2, "title");
            if (!L.isNil(-1)) {
                // Define o título do diálogo
                String title = L.checkString(-1);
                builder.setTitle(title);
            }
            L.pop(1);

            L.getField(2, "message");
            if (!L.isNil(-1)) {
                // Define a mensagem
                String message = L.checkString(-1);
                builder.setMessage(message);
            }
            L.pop(1);

            L.getField(2, "suggestions");
            if (!L.isNil(-1)) {
                // Adiciona as sugestões
                ArrayList<String> suggestions = LuaTools.checkArray(L, -1, String.class);
                builder.setSuggestions(suggestions);
            }
            L.pop(1);

            L.getField(2, "data");
            if (!L.isNil(-1)) {
                // Define os dados
                String data = L.checkString(-1);
                builder.setData(data);
            }
            L.pop(1);

            L.getField(2, "objectId");
            if (!L.isNil(-1)) {
                // Define o ID do objeto
                String objectId = L.checkString(-1);
                builder.setObjectId(objectId);
            }
            L.pop(1);

            L.getField(2, "filter");
            if (!L.isNil(-1)) {
                String filterName = L.checkString(-1);

                // Only "APP_USERS" and "APP_NON_USERS" are accepted; any other name throws. A nil
                // filter sets no filter at all.
                switch (filterName) {
                    case "APP_USERS": {
                        // Define o filtro para APP_USERS
                        builder.setFilters(GameRequestContent.Filters.APP_USERS);
                        break;
                    }
                    case "APP_NON_USERS": {
                        // Define o filtro para APP_NON_USERS
                        builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                        break;
                    }
                    default: {
                        throw new RuntimeException("Invalid argument: unsupported filter " + filterName);
                    }
                }
            }
            // Pops the filter value whether or not it was nil, like the pops after the other
            // fields.
            L.pop(1);

            // Cria o conteúdo
            GameRequestContent content = builder.build();

            // Cria o diálogo
            GameRequestDialog dialog = new GameRequestDialog(TPNEnvironment.getActivity());

            // Registra o callback
            dialog.registerCallback(this.callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onCancel() {
                    HashMap<Object, Object> event = LuaLoader.this.createFbEvent();

                    event.put("type", "dialog");
                    event.put("userCancelled", true);
                    event.put("response", "User cancelled");

                    LuaLoader.this.dispatchEvent(event);
                }

                @Override
                public void onError(FacebookException exception) {
                    HashMap<Object, Object> event = LuaLoader.this.createFbEvent();

                    event.put("type", "dialog");
                    event.put("isError", true);
                    event.put("response", exception.getMessage());

                    LuaLoader.this.dispatchEvent(event);
                }

                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    HashMap<Object, Object> event = LuaLoader.this.createFbEvent();

                    event.put("type", "dialog");
                    event.put("response", result.getRequestRecipients());
                    event.put("requestId", result.getRequestId());

                    LuaLoader.this.dispatchEvent(event);
                }
            });

            // Mostra o diálogo
            dialog.show(content);
        } else {
            // Captura os parâmetros
            final Bundle parameters = LuaTools.checkBundle(L, 2);

            // Cria o conteúdo
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentDescription(parameters.getString("description", null))
                    .setContentUrl(this.getUri(parameters.getString("link", null)))
                    .build();

            // Cria o diálogo
            ShareDialog dialog = new ShareDialog(TPNEnvironment.getActivity());

            // Registra o callback
            dialog.registerCallback(this.callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onCancel() {
                    HashMap<Object, Object> event = LuaLoader.this.createFbEvent();

                    event.put("type", "dialog");
                    event.put("userCancelled", true);
                    event.put("response", "User cancelled");

                    LuaLoader.this.dispatchEvent(event);
                }

                @Override
                public void onError(FacebookException exception) {
                    HashMap<Object, Object> event = LuaLoader.this.createFbEvent();

                    event.put("type", "dialog");
                    event.put("isError", true);
                    event.put("response", exception.getMessage());

                    LuaLoader.this.dispatchEvent(event);
                }

                @Override
                public void onSuccess(Sharer.Result result) {
                    HashMap<Object, Object> event = LuaLoader.this.createFbEvent();

                    event.put("type", "dialog");
                    event.put("response", result.getPostId());

                    LuaLoader.this.dispatchEvent(event);
                }
            });

            // Mostra o diálogo de compartilhamento
            dialog.show(content);
        }

        return 0;
    }

    /*
     * Delegates
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Repassa à implementação padrão do Facebook
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Desregistra o recebedor de eventos
        this.moduleListener.discard();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    /*
     * JavaFunction
     */
    @Override
    public int invoke(LuaState L) {
        // Wrappers are created for each call to invoke, and each delegates to the private method
        // of the same name.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] { new JF("login", new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return LuaLoader.this.login(L);
            }
        }), new JF("logout", new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return LuaLoader.this.logout(L);
            }
        }), new JF("request", new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return LuaLoader.this.request(L);
            }
        }), new JF("showDialog", new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return LuaLoader.this.showDialog(L);
            }
        }), new JF("getCurrentAccessToken", new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return LuaLoader.this.getCurrentAccessToken(L);
            }
        }), new JF("hasAccessToken", new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return LuaLoader.this.hasAccessToken(L);
            }
        }), new JF("setFBConnectListener", new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return LuaLoader.this.setFBConnectListener(L);
            }
        }) };

        // The library name comes from the first Lua argument; the registered functions become its
        // fields, and one result is returned to the loader.
        String libName = L.checkString(1);
        L.register(libName, luaFunctions);

        return 1;
    }

    /*
     * Classes Privadas
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        /*
         * FacebookCallback
         */
        @Override
        public void onCancel() {
            // Dispara o evento de cancelamento de login
            LuaLoader.this.dispatchEvent(LuaLoader.this.createLoginEvent("loginCancelled"));
        }

        /**
         * Each login outcome becomes a session event with its own phase, and no error detail is
         * included.
         */
        @Override
        public void onError(FacebookException exception) {
            // Dispara o evento de falha no login
            LuaLoader.this.dispatchEvent(LuaLoader.this.createLoginEvent("loginFailed"));
        }

        @Override
        public void onSuccess(LoginResult result) {
            // Dispara o evento de login
            LuaLoader.this.dispatchEvent(LuaLoader.this.createLoginEvent("login"));
        }
    }
}
