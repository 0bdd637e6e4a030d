/*
 * Translates the app's Spanish interface text into English on demand, using the Spanish text
 * itself as the lookup key. Callers pass the Spanish string and get it back unchanged unless the
 * saved language preference is English and the table holds an entry for that exact string. The
 * table is filled once in the static initializer and is only read afterwards. The language is
 * re-read from shared preferences on every call, so a change to the saved setting applies to the
 * next lookup. A matching Locale is also offered, so formatting can follow the same language as
 * the text.
 */
package com.minotor.embertv;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class TvText {
    /**
     * Maps each Spanish key to its English text. HashMap lookup uses String.equals, so a key
     * matches only when its case, accents, punctuation, leading or trailing spaces and newlines
     * are all identical. A near miss, such as a dropped accent or a missing trailing space, finds
     * no entry and shows the Spanish text even in English mode.
     */
    private static final Map<String, String> EN = new HashMap<>();

    static {
        // Each put adds one key. Putting the same Spanish string a second time would silently
        // replace the earlier English value, so a new entry needs a key that is not already
        // present.
        EN.put("TV EN VIVO", "LIVE TV");
        // The accent is part of the key, so the same word written without it would not be found
        // and would stay in Spanish.
        EN.put("PAÍSES", "COUNTRIES");
        EN.put("CANAL", "CHANNEL");
        EN.put("A TU MANERA", "YOUR WAY");
        EN.put("UN ESPACIO PARA TODO LO QUE TE GUSTA",
            "A LITTLE SPACE FOR EVERYTHING YOU LOVE");
        EN.put("LISTO CUANDO TÚ LO ESTÉS", "READY WHEN YOU ARE");
        // Both the key and the value end with two spaces, a slash and two more spaces. Text joined
        // after the translated prefix therefore keeps the same separator in either language.
        EN.put("DE TU BIBLIOTECA  /  ", "FROM YOUR LIBRARY  /  ");
        // The trailing space belongs to the key. Looking up the bare word without it misses this
        // entry, and the English value keeps the same trailing space.
        EN.put("TEMPORADA ", "SEASON ");
        EN.put("Logotipo de Tu Visión", "Tu Visión logo");
        // The embedded newline is part of both the key and the value, so the two-line layout is
        // the same in either language.
        EN.put("Un mundo de TV en vivo.\nTu punto de vista.",
            "A world of live TV.\nYour point of view.");
        EN.put("Descubre canales de América\nen vivo.", "Discover live channels\nfrom the Americas.");
        EN.put("TV EN VIVO  /  TUS CANALES FAVORITOS",
            "LIVE TV  /  YOUR FAVORITE CHANNELS");
        EN.put("Bienvenido", "Welcome");
        EN.put("Entra con tu cuenta de Tu Visión",
            "Sign in to your Tu Visión account");
        EN.put("Usuario", "Username");
        EN.put("Contraseña", "Password");
        EN.put("Entrar  >", "Sign in  >");
        EN.put("No se pudo preparar la conexión. Contacta al propietario.",
            "Could not prepare the connection. Contact the owner.");
        EN.put("Introduce tu usuario y contraseña.", "Enter your username and password.");
        EN.put("Conectando de forma segura...", "Connecting securely...");
        EN.put("El servidor no devolvió una sesión.",
            "The server did not return a session.");
        EN.put("Tu contraseña se usa solo para iniciar sesión.\nEl servidor debe estar encendido en tu PC.",
            "Your password is only used to sign in.\nThe server on your PC must be running.");
        EN.put("Sin número", "No number");
        // This key has a trailing space, while the bare word further down is a separate key. Each
        // maps to the matching English form, so both spellings translate.
        EN.put("Canal ", "Channel ");
        EN.put("Guía #", "Guide #");
        EN.put("Inicio", "Home");
        EN.put("TV en vivo", "Live TV");
        EN.put("Favoritos", "Favorites");
        EN.put("Ajustes", "Settings");
        EN.put("Cuenta", "Account");
        EN.put("País del canal", "Channel country");
        EN.put("Cancelar", "Cancel");
        EN.put("Categorías", "Categories");
        EN.put("Todos los países", "All countries");
        EN.put("Buscar", "Search");
        EN.put("Actualizar", "Refresh");
        EN.put("Elige un canal", "Choose a channel");
        EN.put("Ahora", "Now");
        // The arrow sits on the side the button points to. Each English value in this group of
        // four keeps the arrow on the same side and keeps the spacing exactly as in its key.
        EN.put("Hora >", "Time >");
        EN.put("< Hora", "< Time");
        EN.put("Pág. >", "Page >");
        EN.put("< Pág.", "< Page");
        EN.put("Explora para ver  •  Selecciona: pantalla completa  •  Menú: favorito",
            "Browse to watch  •  Select: full screen  •  Menu: favorite");
        // The filled and the outlined star variants are two distinct keys. Each keeps its own star
        // character in English, so the favorite state still shows after translation.
        EN.put("★ Favoritos", "★ Favorites");
        EN.put("☆ Favoritos", "☆ Favorites");
        // This key and the next both begin and end with spaces, and their values keep that
        // padding. Numbers or names joined on either side therefore stay separated, as in "12
        // channels  /  ".
        EN.put(" canales  /  ", " channels  /  ");
        EN.put(" de ", " of ");
        EN.put("Canal", "Channel");
        EN.put("Cargando tus favoritos...", "Loading your favorites...");
        EN.put("No se pudieron cargar tus favoritos. Pulsa Actualizar para reintentar.",
            "Could not load your favorites. Select Refresh to retry.");
        EN.put("Aún no tienes favoritos. Guarda un canal con ☆ Favorito o con el botón Menú.",
            "No favorites yet. Save a channel with ☆ Favorite or the Menu button.");
        EN.put("No hay canales que coincidan. Cambia el país, la categoría o la búsqueda.",
            "No matching channels. Change the country, category, or search.");
        EN.put("Sin programación", "No schedule available");
        EN.put("Tu próximo favorito está en vivo.", "Your next favorite is live.");
        EN.put("Elige un canal para ver su programación.",
            "Choose a channel to see its schedule.");
        EN.put("AHORA", "NOW");
        EN.put("Selecciona para ver este canal a pantalla completa.",
            "Select to watch this channel full screen.");
        // The bullet character with two spaces on each side is part of the key. A label built with
        // different spacing around the bullet will not match this entry.
        EN.put("EN VIVO  •  Sin programación", "LIVE  •  No schedule available");
        EN.put("Este canal no publica una programación actual. Selecciona para verlo a pantalla completa.",
            "This channel has no current schedule. Select to watch full screen.");
        EN.put("G = posición en la guía", "G = position in the guide");
        EN.put("Tu sesión ha finalizado. Inicia sesión de nuevo.",
            "Your session has ended. Sign in again.");
        EN.put("Tu cuenta no tiene acceso. Actualizando los canales.",
            "Your account does not have access. Refreshing channels.");
        // Keys ending in a space, like this one and the others below that end mid-phrase, keep the
        // same trailing space in their English values. A name appended after the translated text
        // stays separated from it.
        EN.put("Sintonizando ", "Tuning in to ");
        EN.put("El propietario desactivó este canal o tu cuenta.",
            "The owner disabled this channel or your account.");
        EN.put("Acceso no disponible. Actualizando los canales.",
            "Access unavailable. Refreshing channels.");
        EN.put("No se pudo sintonizar este canal. ",
            "Could not tune in to this channel. ");
        EN.put("El propietario debe revisar la conexión de este canal.",
            "The owner needs to check this channel connection.");
        EN.put("Abriendo ", "Opening ");
        EN.put("Este canal no está disponible. Pulsa Atrás para elegir otro.",
            "This channel is unavailable. Press Back to choose another.");
        EN.put("La transmisión ha terminado. Pulsa Atrás para elegir otro canal.",
            "The stream has ended. Press Back to choose another channel.");
        EN.put("EN VIVO  ", "LIVE  ");
        EN.put("BIENVENIDO A TU VISIÓN", "WELCOME TO TU VISIÓN");
        EN.put("Tu Visión al día.", "Tu Visión, up to date.");
        EN.put("Comprueba las novedades de tu aplicación.",
            "Check for updates to your app.");
        EN.put("Buscar actualización", "Check for update");
        EN.put("Tu Visión para Fire TV", "Tu Visión for Fire TV");
        // The key ends with a colon and a space, and the value keeps both, so a version string
        // appended afterwards reads the same way in either language.
        EN.put("Versión instalada: ", "Installed version: ");
        EN.put("Abre TV en vivo o Favoritos desde el menú lateral.\nEn Ajustes eliges qué aparece al iniciar la aplicación.",
            "Open Live TV or Favorites from the side menu.\nChoose how the app starts in Settings.");
        EN.put("Comprobando...", "Checking...");
        EN.put("Buscando la versión más reciente de Tu Visión.",
            "Checking for the latest version of Tu Visión.");
        EN.put("Actualizada", "Up to date");
        EN.put("Tu Visión está actualizada. Todo listo para ver TV.",
            "Tu Visión is up to date. Ready to watch TV.");
        EN.put("Hay una nueva versión disponible", "A new version is available");
        EN.put("Descargando...", "Downloading...");
        EN.put("Descargando y verificando la actualización.",
            "Downloading and verifying the update.");
        EN.put("Reintentar comprobación", "Check again");
        EN.put("No se pudo comprobar la versión. Verifica tu conexión.",
            "Could not check for updates. Check your connection.");
        EN.put("Al abrir Tu Visión", "When Tu Visión opens");
        EN.put("Elige dónde comienza la aplicación para esta cuenta.\nEl último canal se abre solo si tu acceso sigue activo.",
            "Choose how the app starts for this account.\nThe last channel opens only if your access is still active.");
        EN.put("Inicio de la app: Último canal", "Start app: Last channel");
        EN.put("Inicio de la app: Inicio", "Start app: Home");
        EN.put("Último canal", "Last channel");
        EN.put("Último canal: vuelve a la emisión en pantalla completa.\nInicio: muestra el estado de las actualizaciones.",
            "Last channel: resume the stream full screen.\nHome: show update status.");
        EN.put("Cargando canales...", "Loading channels...");
        EN.put("Actualizar canales", "Refresh channels");
        // This key has no trailing space, unlike the similar key further down that does. The two
        // are looked up independently and each has its own English value.
        EN.put("Sesión iniciada como", "Signed in as");
        EN.put("El propietario administra tus canales y tu acceso.\nTu contraseña no se guarda en este dispositivo.",
            "The owner manages your channels and access.\nYour password is not saved on this device.");
        EN.put("Conexión", "Connection");
        EN.put("Cerrar sesión", "Sign out");
        // Only these three country names have entries. Any other country name passed to tr comes
        // back unchanged, even in English mode.
        EN.put("Rep. Dominicana", "Dominican Rep.");
        EN.put("EE. UU.", "United States");
        EN.put("México", "Mexico");
        EN.put("Nombre del canal o categoría", "Channel name or category");
        EN.put("Buscar un canal", "Search for a channel");
        EN.put("Borrar búsqueda", "Clear search");
        EN.put("Abriendo tu biblioteca...", "Opening your library...");
        EN.put("Películas", "Movies");
        EN.put("Cerrar", "Close");
        EN.put("No tienes permiso para reproducir este canal.",
            "You do not have permission to watch this channel.");
        EN.put("El propietario desactivó la reproducción. Pulsa Atrás para elegir otro canal.",
            "The owner disabled playback. Press Back to choose another channel.");
        EN.put("No se pudo verificar tu acceso. La reproducción se detuvo. Revisa la conexión del PC y pulsa Atrás para reintentar.",
            "Could not verify your access. Playback stopped. Check the PC connection and press Back to retry.");
        EN.put("Reproducción detenida", "Playback stopped");
        EN.put("Verificando el acceso...", "Verifying access...");
        EN.put("Guardando...", "Saving...");
        EN.put("★ Guardado", "★ Saved");
        EN.put("☆ Favorito", "☆ Favorite");
        EN.put("Los favoritos están cargando. Inténtalo en un momento.",
            "Favorites are loading. Try again shortly.");
        EN.put("Añadido a tus favoritos.", "Added to favorites.");
        EN.put("Eliminado de tus favoritos.", "Removed from favorites.");
        EN.put("No se pudieron guardar los favoritos. ",
            "Could not save favorites. ");
        EN.put("Este canal fue desactivado. Elige otro canal.",
            "This channel was disabled. Choose another.");
        EN.put("Tu sesión ha vencido. Inicia sesión de nuevo.",
            "Your session has expired. Sign in again.");
        EN.put("Tu cuenta de Tu Visión", "Your Tu Visión account");
        EN.put("Sesión iniciada como ", "Signed in as ");
        // The key starts with two newlines, and the value keeps them, so the sentence stays a
        // separate paragraph when it is appended to other text.
        EN.put("\n\nTu contraseña no se guarda en este dispositivo.",
            "\n\nYour password is not saved on this device.");
        EN.put("Sesión cerrada en este dispositivo. No se pudo conectar al servidor para revocarla allí.",
            "Signed out on this device. Could not connect to the server to revoke the session there.");
        EN.put("Introduce una dirección HTTPS válida para el servidor.",
            "Enter a valid HTTPS server address.");
        EN.put("Usa una dirección HTTPS del servidor, por ejemplo https://192.168.1.20:8765",
            "Use a valid HTTPS server address.");
        EN.put("La respuesta del servidor es demasiado grande.", "The server response is too large.");
        EN.put("El usuario o la contraseña no son correctos.",
            "The username or password is incorrect.");
        // The key and the value both end with an open parenthesis, so whatever is joined after the
        // translated text lands inside the parentheses in either language.
        EN.put("La solicitud al servidor falló (", "The server request failed (");
        EN.put("Demasiados intentos de inicio de sesión. Espera un momento y vuelve a intentarlo.",
            "Too many attempts. Wait a moment and try again.");
        EN.put("No se pudo verificar la conexión segura. Revisa la dirección y el certificado del servidor.",
            "Could not verify the secure connection. Check the server configuration.");
        EN.put("No se pudo conectar al servidor. Revisa la dirección, el Wi-Fi y que el servidor del PC esté encendido.",
            "Could not connect to the server. Check Wi-Fi and make sure the PC server is running.");
        EN.put("Falta el certificado del servidor en esta versión de la aplicación.",
            "The server certificate is missing from this app version.");
        EN.put("El servidor envió una respuesta inesperada. Comprueba que Tu Visión esté funcionando en esa dirección.",
            "The server returned an unexpected response. Make sure Tu Visión is running.");
        EN.put("No se pudo completar la solicitud. Revisa el servidor y vuelve a intentarlo.",
            "Could not complete the request. Check the server and try again.");
        EN.put("La actualización guardada ya no está disponible. Vuelve a buscarla desde Inicio.",
            "The saved update is no longer available. Check again from Home.");
        EN.put("Ya se está comprobando o descargando una actualización.",
            "An update is already being checked or downloaded.");
        // This key ends with the single ellipsis character rather than three periods. Only that
        // exact form matches, while the three-period keys elsewhere are separate entries.
        EN.put("Buscando actualizaciones…", "Checking for updates…");
        EN.put("Tu Visión está actualizada.", "Tu Visión is up to date.");
        EN.put("No se pudo comprobar la actualización. Verifica la conexión e inicia sesión de nuevo si hace falta.",
            "Could not check the update. Check the connection and sign in again if needed.");
        // The middle dot with a space on each side is kept in the value, so text appended after
        // the translated prefix keeps the same separator.
        EN.put("Actualizar Tu Visión · ", "Update Tu Visión · ");
        EN.put("Hay una nueva versión disponible.", "A new version is available.");
        EN.put("\n\nSe descargará la aplicación y Fire TV te pedirá confirmar la instalación.",
            "\n\nThe app will download and Fire TV will ask you to confirm installation.");
        EN.put("Descargar e instalar", "Download and install");
        EN.put("Más tarde", "Later");
        EN.put("Actualizando Tu Visión", "Updating Tu Visión");
        EN.put("Descargando y verificando la aplicación…",
            "Downloading and verifying the app…");
        EN.put("No se pudo descargar una actualización válida. Vuelve a intentarlo desde Inicio.",
            "Could not download a valid update. Try again from Home.");
        EN.put("Permitir actualizaciones", "Allow updates");
        EN.put("En los ajustes de Fire TV, permite instalar aplicaciones desde Tu Visión. Luego vuelve a Inicio → Buscar actualización.",
            "Allow Tu Visión to install apps in Fire TV settings. Then return to Home → Check for update.");
        EN.put("Abrir ajustes", "Open settings");
        EN.put("Abre Ajustes → Mi Fire TV → Opciones de desarrollador → Instalar apps desconocidas.",
            "Open Settings → My Fire TV → Developer Options → Install unknown apps.");
        EN.put("No se pudo abrir el instalador. Comprueba que Fire TV permite instalar Tu Visión desde fuentes desconocidas.",
            "Could not open the installer. Make sure Fire TV allows Tu Visión to install apps from unknown sources.");
        EN.put("Todos", "All");
        EN.put("Buscar canales", "Search channels");
        EN.put("Editar búsqueda", "Edit search");
        // Like the page and episode keys below, this key ends in a space so that a value can
        // follow it. Only the exact spaced form finds the English text.
        EN.put("Búsqueda: ", "Search: ");
        EN.put("Sintonizando...", "Tuning in...");
        EN.put("Aún no hay canales", "No channels here yet");
        EN.put("Prueba otro país o borra la búsqueda.",
            "Try a different country or clear your search.");
        EN.put("Actualiza para cargar los canales del servidor.",
            "Refresh to load your server's live channel library.");
        EN.put("Ver todos los canales", "Show all channels");
        EN.put("Configurar biblioteca", "Library setup");
        EN.put("Página ", "Page ");
        EN.put("Siguiente  >", "Next  >");
        EN.put("<  Anterior", "<  Previous");
        EN.put("Tu pantalla.\nTu biblioteca.", "Your screen.\nYour library.");
        EN.put("Cargando títulos del servidor de Tu Visión.",
            "Fetching titles from your Tu Visión server.");
        EN.put("Agrega tus canales en vivo\na esta biblioteca.",
            "Add live channels, movies, shows and anime\nto make this space yours.");
        EN.put("Configura tu biblioteca", "Build your library");
        EN.put("Tu colección", "Your collection");
        EN.put("Sin título", "Untitled");
        EN.put("Listo para ver en tu pantalla.",
            "Ready to watch on your big screen.");
        EN.put("Explorar título  >", "Explore title  >");
        EN.put("Película", "Movie");
        EN.put("Ver detalles  >", "View details  >");
        EN.put("De tu biblioteca privada.", "From your private library.");
        EN.put("Ver en vivo  >", "Watch live  >");
        EN.put("Reproducir  >", "Play  >");
        EN.put("Episodios", "Episodes");
        EN.put("Episodio ", "Episode ");
        EN.put("Este episodio no está configurado. Pide al propietario que lo actualice.",
            "This episode is not configured. Ask the library owner to refresh it.");
        EN.put("Este título no está configurado. Actualiza la biblioteca.",
            "This title is not configured. Refresh your library.");
        EN.put("Comprobando acceso...", "Checking access...");
        EN.put("La sesión ha terminado. Inicia sesión de nuevo.",
            "Your account session has ended. Sign in again.");
        EN.put("Acceso no disponible", "Access unavailable");
        EN.put("El propietario desactivó este título o tu cuenta.",
            "This title or your account has been disabled by the library owner.");
        EN.put("El propietario aún no configuró la reproducción de este título.",
            "The library owner has not configured a playback source for this title.");
        EN.put("El propietario debe revisar la dirección de este video.",
            "Use a direct HTTP or HTTPS video URL without a username or password in the address.");
        EN.put("La dirección del video no es válida.", "The video address is not valid.");
        EN.put("Este canal no está disponible. Elige otro canal o avisa al propietario. Pulsa Atrás para volver.",
            "This channel is currently unavailable. Try another channel, or ask the library owner to check it. Press Back to return.");
        EN.put("La reproducción terminó. Pulsa Atrás para volver al título.",
            "Playback finished. Press Back to return to the title.");
        EN.put("Entendido", "Got it");
        // The whole paragraph, including both blank-line breaks, is a single key. Any edit to the
        // Spanish wording must be copied here exactly, or the English text stops appearing. The
        // English value replaces the entire string at once.
        EN.put("Administra tus canales desde la aplicación del propietario.\n\nAgrega tus fuentes propias o autorizadas y actualiza los canales. Mantén encendido el servidor del PC mientras usas Tu Visión.",
            "Manage your library on your PC using the included guide.\n\n1. Add your own or licensed media to the server library.\n2. Use direct HTTP or HTTPS HLS (.m3u8) or MP4 video sources.\n3. Group episode URLs into Shows or Anime.\n4. Select Refresh here.\n\nKeep your PC server running while using Tu Visión.");
    }

    /**
     * All members are static, and this private constructor keeps the class from being
     * instantiated.
     */
    private TvText() {}

    /**
     * Returns true only when the saved value under "language" is exactly "en". A missing value
     * defaults to "es", and any other value, including "EN" in a different case, counts as
     * Spanish. The preferences file is read on every call rather than cached, so tr and locale
     * follow the setting as soon as it is saved.
     */
    static boolean english(Context context) {
        return "en".equals(context.getSharedPreferences("ember_session", Context.MODE_PRIVATE)
            .getString("language", "es"));
    }

    /**
     * Looks the key up first, then returns the English text only when the language is English and
     * an entry exists; otherwise it returns the key itself. For example, with the language set to
     * en, tr(ctx, "Buscar") gives "Search", while "Buscar " with a trailing space comes back
     * unchanged. A null key finds no entry and comes back as null.
     */
    static String tr(Context context, String key) {
        String translated = EN.get(key);
        return english(context) && translated != null ? translated : key;
    }

    /**
     * Pairs the text language with a locale: Locale.US in English mode, otherwise Spanish with the
     * Dominican Republic as the country. A new Spanish Locale is built on each call, but it
     * compares equal to any other Locale with the same language and country.
     */
    static Locale locale(Context context) {
        return english(context) ? Locale.US : new Locale("es", "DO");
    }
}
