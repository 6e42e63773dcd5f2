/*
 * Translates fixed English interface strings into the language chosen for the game, and falls back
 * to the English text when no translation applies. At class load, a static table with one row per
 * string is indexed into a map keyed by each row's English text. The get method resolves the
 * configured language together with the JVM default locale. For Russian it returns the caller's
 * own Russian text; otherwise it picks the column whose position matches the language's position
 * in the language list. The language list, the column order of every row and the map built from
 * them must stay aligned, because a column is chosen only by its index.
 */
package org.zallerex.port;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holder for static members only: callers pass the English literal both as the lookup key and as
 * the text shown when nothing better is found. A string that has no row therefore still reaches
 * the screen in English. Adding a translation means adding a row to the table, with no change at
 * the call site.
 */
public final class PortText {
    /**
     * Position i names the language of column i in every row, so "english" at index 0 selects
     * row[0], which is the key itself. The names are matched with case-sensitive equals against
     * whatever GameLanguage.resolve returns, so a resolved value of "German" instead of "german"
     * would match nothing and fall back to English. "russian" is not listed because get returns
     * the caller's Russian text before this list is consulted. Inserting or reordering a name here
     * shifts which column every other language reads.
     */
    private static final String[] LANGUAGES = new String[] {
            "english", "german", "italian", "turkish", "hungarian", "brazilian",
            "spanish", "polish"
    };
    /**
     * Every row must have at least LANGUAGES.length entries in the same language order. A shorter
     * row throws ArrayIndexOutOfBoundsException in get() only when a language past its end is
     * requested, not at class load. Element 0 is the English text and is the key callers pass, so
     * it must match the caller's literal exactly, including leading or trailing spaces, double
     * spaces, the "·", "●" and "▾" marks and the "…" character. For example " mods active" and
     * "ZALLEREX  ·  " are fragments meant to be joined with other text, and their spaces are part
     * of the key. Near-duplicates such as "Details: " and "Details", or "Try again" and "Retry",
     * are separate keys with their own rows. The "ZALLEREX  ·  " row is the same in every column,
     * so it returns the key unchanged for every language.
     */
    private static final String[][] ROWS = new String[][] {
            new String[] { "Cannot open mods", "Mods können nicht geöffnet werden", "Impossibile aprire le mod", "Modlar açılamıyor", "A modok nem nyithatók meg", "Não foi possível abrir os mods", "No se pueden abrir los mods", "Nie można otworzyć modów" },
            new String[] { "Back to launcher", "Zurück zum Launcher", "Torna al launcher", "Başlatıcıya dön", "Vissza az indítóhoz", "Voltar ao inicializador", "Volver al lanzador", "Powrót do programu uruchamiającego" },
            new String[] { "ZALLEREX COMMUNITY", "ZALLEREX-COMMUNITY", "COMMUNITY DI ZALLEREX", "ZALLEREX TOPLULUĞU", "ZALLEREX KÖZÖSSÉG", "COMUNIDADE ZALLEREX", "COMUNIDAD DE ZALLEREX", "SPOŁECZNOŚĆ ZALLEREX" },
            new String[] { "● Checking API", "● API wird geprüft", "● Verifica API", "● API kontrol ediliyor", "● API ellenőrzése", "● Verificando API", "● Comprobando API", "● Sprawdzanie API" },
            new String[] { "ZALLEREX  ·  ", "ZALLEREX  ·  ", "ZALLEREX  ·  ", "ZALLEREX  ·  ", "ZALLEREX  ·  ", "ZALLEREX  ·  ", "ZALLEREX  ·  ", "ZALLEREX  ·  " },
            new String[] { " mods active", " Mods aktiv", " mod attive", " mod etkin", " mod aktív", " mods ativos", " mods activos", " modów aktywnych" },
            new String[] { "Explore", "Entdecken", "Esplora", "Keşfet", "Böngészés", "Explorar", "Explorar", "Przeglądaj" },
            new String[] { "Installed", "Installiert", "Installate", "Yüklü", "Telepítve", "Instalados", "Instalados", "Zainstalowane" },
            new String[] { "Downloads", "Downloads", "Download", "İndirmeler", "Letöltések", "Downloads", "Descargas", "Pobieranie" },
            new String[] { "Search cars, tracks, mods…", "Autos, Strecken, Mods suchen…", "Cerca auto, piste, mod…", "Araba, pist, mod ara…", "Autók, pályák, modok keresése…", "Buscar carros, pistas, mods…", "Buscar coches, circuitos, mods…", "Szukaj aut, tras, modów…" },
            new String[] { "Search", "Suchen", "Cerca", "Ara", "Keresés", "Buscar", "Buscar", "Szukaj" },
            new String[] { "All", "Alle", "Tutte", "Tümü", "Összes", "Todos", "Todos", "Wszystkie" },
            new String[] { "Add by link", "Per Link hinzufügen", "Aggiungi tramite link", "Bağlantıyla ekle", "Hozzáadás hivatkozással", "Adicionar por link", "Añadir por enlace", "Dodaj przez link" },
            new String[] { "Finding your next favourite mod…", "Dein nächster Lieblingsmod wird gesucht…", "Cerchiamo la tua prossima mod preferita…", "Yeni favori modun aranıyor…", "A következő kedvenc mod keresése…", "Procurando seu próximo mod favorito…", "Buscando tu próximo mod favorito…", "Szukamy twojego kolejnego ulubionego moda…" },
            new String[] { "Workshop did not respond", "Workshop antwortet nicht", "Workshop non risponde", "Workshop yanıt vermedi", "A Workshop nem válaszolt", "O Workshop não respondeu", "Workshop no ha respondido", "Workshop nie odpowiada" },
            new String[] { "Try again", "Erneut versuchen", "Riprova", "Tekrar dene", "Újra", "Tentar novamente", "Reintentar", "Spróbuj ponownie" },
            new String[] { "Open Steam", "Steam öffnen", "Apri Steam", "Steam'i aç", "Steam megnyitása", "Abrir Steam", "Abrir Steam", "Otwórz Steam" },
            new String[] { " community creations", " Community-Inhalte", " creazioni della community", " topluluk içeriği", " közösségi alkotás", " criações da comunidade", " creaciones de la comunidad", " prac społeczności" },
            new String[] { "Nothing here yet", "Noch keine Ergebnisse", "Nessun risultato", "Henüz bir şey yok", "Még nincs találat", "Nada por aqui ainda", "Aún no hay nada", "Na razie tu pusto" },
            new String[] { "Try a different category or a shorter search.", "Versuche eine andere Kategorie oder einen kürzeren Suchbegriff.", "Prova un'altra categoria o una ricerca più breve.", "Farklı bir kategori veya daha kısa bir arama dene.", "Próbálj másik kategóriát vagy rövidebb keresést.", "Tente outra categoria ou uma busca mais curta.", "Prueba otra categoría o una búsqueda más corta.", "Wybierz inną kategorię lub krótsze hasło." },
            new String[] { "Previous", "Zurück", "Precedente", "Önceki", "Előző", "Anterior", "Anterior", "Poprzednia" },
            new String[] { "Next", "Weiter", "Successiva", "Sonraki", "Következő", "Próxima", "Siguiente", "Następna" },
            new String[] { "Details: ", "Details: ", "Dettagli: ", "Ayrıntılar: ", "Részletek: ", "Detalhes: ", "Detalles: ", "Szczegóły: " },
            new String[] { "Details", "Details", "Dettagli", "Ayrıntılar", "Részletek", "Detalhes", "Detalles", "Szczegóły" },
            new String[] { "In downloads", "In den Downloads", "Nei download", "İndirmelerde", "A letöltések között", "Nos downloads", "En descargas", "W pobieranych" },
            new String[] { "Update", "Aktualisieren", "Aggiorna", "Güncelle", "Frissítés", "Atualizar", "Actualizar", "Aktualizuj" },
            new String[] { "Retry", "Erneut versuchen", "Riprova", "Tekrar dene", "Újra", "Tentar novamente", "Reintentar", "Ponów" },
            new String[] { "Download", "Herunterladen", "Scarica", "İndir", "Letöltés", "Baixar", "Descargar", "Pobierz" },
            new String[] { "Trending", "Beliebt", "Di tendenza", "Popüler", "Népszerű", "Em alta", "Tendencias", "Popularne" },
            new String[] { "Newest", "Neueste", "Più recenti", "En yeni", "Legújabb", "Mais recentes", "Más recientes", "Najnowsze" },
            new String[] { "Most subscribed", "Meistabonniert", "Più sottoscritte", "En çok abone olunan", "Legtöbb feliratkozó", "Mais inscritos", "Más suscripciones", "Najwięcej subskrypcji" },
            new String[] { "Sort Workshop", "Workshop sortieren", "Ordina Workshop", "Workshop'u sırala", "Workshop rendezése", "Ordenar Workshop", "Ordenar Workshop", "Sortuj Workshop" },
            new String[] { "Cancel", "Abbrechen", "Annulla", "İptal", "Mégse", "Cancelar", "Cancelar", "Anuluj" },
            new String[] { "Workshop link or item ID", "Workshop-Link oder Objekt-ID", "Link Workshop o ID del contenuto", "Workshop bağlantısı veya öğe kimliği", "Workshop-hivatkozás vagy elemazonosító", "Link do Workshop ou ID do item", "Enlace de Workshop o ID del artículo", "Link do Workshop lub ID przedmiotu" },
            new String[] { "Add from Steam", "Aus Steam hinzufügen", "Aggiungi da Steam", "Steam'den ekle", "Hozzáadás a Steamről", "Adicionar do Steam", "Añadir desde Steam", "Dodaj ze Steam" },
            new String[] { "Find", "Suchen", "Trova", "Bul", "Keresés", "Encontrar", "Buscar", "Znajdź" },
            new String[] { "Enter a Zallerex Workshop link or numeric ID", "Zallerex-Workshop-Link oder numerische ID eingeben", "Inserisci un link del Workshop di Zallerex o un ID numerico", "Zallerex Workshop bağlantısı veya sayısal kimlik gir", "Adj meg egy Zallerex Workshop-hivatkozást vagy számazonosítót", "Insira um link do Workshop de Zallerex ou um ID numérico", "Introduce un enlace de Workshop de Zallerex o un ID numérico", "Wpisz link do Workshop Zallerex lub numeryczne ID" },
            new String[] { "Reading item details…", "Details werden geladen…", "Caricamento dettagli…", "Öğe ayrıntıları alınıyor…", "Elemadatok betöltése…", "Carregando detalhes do item…", "Leyendo detalles…", "Pobieranie szczegółów…" },
            new String[] { "Workshop mods enabled", "Workshop-Mods aktiviert", "Mod Workshop attive", "Workshop modları etkin", "Workshop-modok engedélyezve", "Mods do Workshop ativados", "Mods de Workshop activados", "Mody Workshop włączone" },
            new String[] { "Changes apply after a complete restart of the game", "Änderungen gelten nach einem vollständigen Neustart des Spiels", "Le modifiche si applicano dopo il riavvio completo del gioco", "Değişiklikler oyun tamamen yeniden başlatıldığında uygulanır", "A módosítások a játék teljes újraindítása után lépnek életbe", "As alterações entram em vigor após reiniciar o jogo por completo", "Los cambios se aplican al reiniciar completamente el juego", "Zmiany zadziałają po całkowitym ponownym uruchomieniu gry" },
            new String[] { "Enable all", "Alle aktivieren", "Attiva tutte", "Tümünü etkinleştir", "Összes engedélyezése", "Ativar todos", "Activar todos", "Włącz wszystkie" },
            new String[] { "Disable all", "Alle deaktivieren", "Disattiva tutte", "Tümünü devre dışı bırak", "Összes letiltása", "Desativar todos", "Desactivar todos", "Wyłącz wszystkie" },
            new String[] { "Delete all", "Alle löschen", "Elimina tutte", "Tümünü sil", "Összes törlése", "Excluir todos", "Eliminar todos", "Usuń wszystkie" },
            new String[] { "Delete all downloaded mods?", "Alle heruntergeladenen Mods löschen?", "Eliminare tutte le mod scaricate?", "İndirilen tüm modlar silinsin mi?", "Törölöd az összes letöltött modot?", "Excluir todos os mods baixados?", "¿Eliminar todos los mods descargados?", "Usunąć wszystkie pobrane mody?" },
            new String[] { "All downloaded mods will be removed. Their current updates will be cancelled.", "Alle heruntergeladenen Mods werden entfernt. Ihre laufenden Updates werden abgebrochen.", "Tutte le mod scaricate verranno rimosse. I loro aggiornamenti in corso verranno annullati.", "İndirilen tüm modlar kaldırılacak. Devam eden güncellemeleri iptal edilecek.", "Minden letöltött mod törlődik. A folyamatban lévő frissítéseik megszakadnak.", "Todos os mods baixados serão removidos. Suas atualizações em andamento serão canceladas.", "Se eliminarán todos los mods descargados y se cancelarán sus actualizaciones en curso.", "Wszystkie pobrane mody zostaną usunięte. Ich trwające aktualizacje zostaną anulowane." },
            new String[] { "Local mod options  ▾", "Lokale Mod-Optionen  ▾", "Opzioni mod locali  ▾", "Yerel mod seçenekleri  ▾", "Helyi modok beállításai  ▾", "Opções de mods locais  ▾", "Opciones de mods locales  ▾", "Opcje lokalnych modów  ▾" },
            new String[] { "Your garage is waiting", "Deine Garage wartet", "Il tuo garage ti aspetta", "Garajın seni bekliyor", "A garázsod vár", "Sua garagem está esperando", "Tu garaje te espera", "Twój garaż czeka" },
            new String[] { "Download a car, track or mod from Explore. Installed items stay available offline.", "Lade unter Entdecken ein Auto, eine Strecke oder einen Mod herunter. Installierte Inhalte sind auch offline verfügbar.", "Scarica un'auto, una pista o una mod da Esplora. I contenuti installati restano disponibili offline.", "Keşfet'ten araba, pist veya mod indir. Yüklü içerikler çevrimdışı kullanılabilir.", "Tölts le autót, pályát vagy modot a Böngészés lapon. A telepített elemek offline is elérhetők.", "Baixe um carro, pista ou mod em Explorar. Itens instalados continuam disponíveis sem conexão.", "Descarga un coche, circuito o mod desde Explorar. El contenido instalado sigue disponible sin conexión.", "Pobierz auto, trasę lub mod w zakładce Przeglądaj. Zainstalowane przedmioty działają offline." },
            new String[] { "Explore Workshop", "Workshop entdecken", "Esplora Workshop", "Workshop'u keşfet", "Workshop böngészése", "Explorar Workshop", "Explorar Workshop", "Przeglądaj Workshop" },
            new String[] { "LOAD ORDER  ·  Earlier items load first", "LADEREIHENFOLGE  ·  Obere Inhalte werden zuerst geladen", "ORDINE  ·  I primi contenuti vengono caricati prima", "YÜKLEME SIRASI  ·  Üstteki öğeler önce yüklenir", "BETÖLTÉSI SORREND  ·  A felső elemek töltődnek be először", "ORDEM  ·  Os primeiros itens são carregados antes", "ORDEN DE CARGA  ·  Los primeros se cargan antes", "KOLEJNOŚĆ  ·  Wyższe przedmioty wczytują się wcześniej" },
            new String[] { "Enabled", "Aktiviert", "Attiva", "Etkin", "Engedélyezve", "Ativado", "Activado", "Włączony" },
            new String[] { "All Workshop mods are currently disabled", "Alle Workshop-Mods sind derzeit deaktiviert", "Tutte le mod Workshop sono attualmente disattivate", "Tüm Workshop modları şu anda devre dışı", "Jelenleg minden Workshop-mod le van tiltva", "Todos os mods do Workshop estão desativados", "Todos los mods de Workshop están desactivados", "Wszystkie mody Workshop są obecnie wyłączone" },
            new String[] { "Move up: ", "Nach oben: ", "Sposta su: ", "Yukarı taşı: ", "Feljebb: ", "Mover para cima: ", "Subir: ", "Przesuń w górę: " },
            new String[] { "Move down: ", "Nach unten: ", "Sposta giù: ", "Aşağı taşı: ", "Lejjebb: ", "Mover para baixo: ", "Bajar: ", "Przesuń w dół: " },
            new String[] { "Remove: ", "Entfernen: ", "Rimuovi: ", "Kaldır: ", "Eltávolítás: ", "Remover: ", "Eliminar: ", "Usuń: " },
            new String[] { "Mod development mode", "Mod-Entwicklungsmodus", "Modalità sviluppo mod", "Mod geliştirme modu", "Modfejlesztői mód", "Modo de desenvolvimento de mods", "Modo de desarrollo de mods", "Tryb tworzenia modów" },
            new String[] { "Also load your local testing mods", "Auch lokale Test-Mods laden", "Carica anche le mod locali di prova", "Yerel test modlarını da yükle", "A helyi tesztmodokat is betölti", "Carregar também seus mods locais de teste", "Cargar también los mods locales de prueba", "Wczytuj też lokalne mody testowe" },
            new String[] { "Local mods", "Lokale Mods", "Mod locali", "Yerel modlar", "Helyi modok", "Mods locais", "Mods locales", "Lokalne mody" },
            new String[] { "Done", "Fertig", "Fine", "Tamam", "Kész", "Concluído", "Hecho", "Gotowe" },
            new String[] { "Ready for the next race", "Bereit für das nächste Rennen", "Pronti per la prossima gara", "Sonraki yarışa hazır", "Készen a következő versenyre", "Tudo pronto para a próxima corrida", "Listo para la próxima carrera", "Gotowi na kolejny wyścig" },
            new String[] { "Downloads continue when you return to the launcher. Failed downloads can be retried.", "Downloads laufen auch im Launcher weiter. Fehlgeschlagene Downloads können erneut gestartet werden.", "I download continuano tornando al launcher. Puoi riprovare quelli non riusciti.", "Başlatıcıya döndüğünde indirmeler devam eder. Başarısız indirmeler tekrar denenebilir.", "A letöltések az indítóba visszatérve is folytatódnak. A sikertelen letöltések újraindíthatók.", "Os downloads continuam ao voltar ao inicializador. Downloads com falha podem ser repetidos.", "Las descargas continúan al volver al lanzador. Puedes reintentar las que fallen.", "Pobieranie trwa po powrocie do programu uruchamiającego. Nieudane pobieranie można ponowić." },
            new String[] { "Cancel download", "Download abbrechen", "Annulla download", "İndirmeyi iptal et", "Letöltés megszakítása", "Cancelar download", "Cancelar descarga", "Anuluj pobieranie" },
            new String[] { "Remove", "Entfernen", "Rimuovi", "Kaldır", "Eltávolítás", "Remover", "Eliminar", "Usuń" },
            new String[] { "All clear", "Alles erledigt", "Tutto fatto", "Her şey tamam", "Nincs teendő", "Tudo pronto", "Todo listo", "Wszystko gotowe" },
            new String[] { "New downloads will appear here. Your installed mods are in the next tab.", "Neue Downloads erscheinen hier. Installierte Mods findest du auf dem anderen Tab.", "I nuovi download appariranno qui. Le mod installate sono nell'altra scheda.", "Yeni indirmeler burada görünür. Yüklü modların diğer sekmededir.", "Az új letöltések itt jelennek meg. A telepített modok a másik lapon vannak.", "Novos downloads aparecem aqui. Seus mods instalados estão na outra aba.", "Las nuevas descargas aparecerán aquí. Tus mods instalados están en la otra pestaña.", "Tutaj pojawią się nowe pobrania. Zainstalowane mody są w drugiej zakładce." },
            new String[] { "Waiting in queue", "In der Warteschlange", "In coda", "Sırada bekliyor", "Sorban áll", "Na fila", "En cola", "W kolejce" },
            new String[] { "Downloading and verifying", "Wird heruntergeladen und geprüft", "Download e verifica", "İndiriliyor ve doğrulanıyor", "Letöltés és ellenőrzés", "Baixando e verificando", "Descargando y verificando", "Pobieranie i weryfikacja" },
            new String[] { "Download failed", "Download fehlgeschlagen", "Download non riuscito", "İndirme başarısız", "Sikertelen letöltés", "Falha no download", "Error de descarga", "Pobieranie nieudane" },
            new String[] { "Cancelled", "Abgebrochen", "Annullato", "İptal edildi", "Megszakítva", "Cancelado", "Cancelado", "Anulowano" },
            new String[] { "Download started", "Download gestartet", "Download avviato", "İndirme başladı", "A letöltés elindult", "Download iniciado", "Descarga iniciada", "Rozpoczęto pobieranie" },
            new String[] { "Close", "Schließen", "Chiudi", "Kapat", "Bezárás", "Fechar", "Cerrar", "Zamknij" },
            new String[] { "Showing saved details. ", "Gespeicherte Details werden angezeigt. ", "Vengono mostrati i dettagli salvati. ", "Kayıtlı ayrıntılar gösteriliyor. ", "A mentett részletek láthatók. ", "Exibindo detalhes salvos. ", "Mostrando los detalles guardados. ", "Wyświetlanie zapisanych szczegółów. " },
            new String[] { "No description provided.", "Keine Beschreibung vorhanden.", "Nessuna descrizione disponibile.", "Açıklama sağlanmadı.", "Nincs megadva leírás.", "Nenhuma descrição fornecida.", "No hay descripción.", "Brak opisu." },
            new String[] { "Disable", "Deaktivieren", "Disattiva", "Devre dışı bırak", "Letiltás", "Desativar", "Desactivar", "Wyłącz" },
            new String[] { "Enable", "Aktivieren", "Attiva", "Etkinleştir", "Engedélyezés", "Ativar", "Activar", "Włącz" },
            new String[] { "Steam has not provided a public download for this item.", "Steam stellt für diesen Inhalt keinen öffentlichen Download bereit.", "Steam non ha fornito un download pubblico per questo contenuto.", "Steam bu öğe için herkese açık bir indirme sunmadı.", "A Steam nem biztosított nyilvános letöltést ehhez az elemhez.", "O Steam não disponibilizou um download público deste item.", "Steam no ofrece una descarga pública de este artículo.", "Steam nie udostępnił publicznego pobierania tego przedmiotu." },
            new String[] { "Community mod", "Community-Mod", "Mod della community", "Topluluk modu", "Közösségi mod", "Mod da comunidade", "Mod de la comunidad", "Mod społeczności" },
            new String[] { "Remove mod?", "Mod entfernen?", "Rimuovere la mod?", "Mod kaldırılsın mı?", "Eltávolítod a modot?", "Remover mod?", "¿Eliminar el mod?", "Usunąć mod?" },
            new String[] { "The downloaded copy will be removed. You can download it again from Workshop.", "Die heruntergeladene Kopie wird entfernt. Du kannst sie erneut aus dem Workshop herunterladen.", "La copia scaricata verrà rimossa. Potrai scaricarla di nuovo dal Workshop.", "İndirilen kopya kaldırılacak. Workshop'tan tekrar indirebilirsin.", "A letöltött példány törlődik. Később újra letöltheted a Workshopból.", "A cópia baixada será removida. Você pode baixá-la novamente pelo Workshop.", "Se eliminará la copia descargada. Puedes volver a descargarla desde Workshop.", "Pobrana kopia zostanie usunięta. Możesz pobrać ją ponownie z Workshop." },
            new String[] { "Keep", "Behalten", "Mantieni", "Tut", "Megtartás", "Manter", "Conservar", "Zachowaj" },
            new String[] { "checking…", "wird geprüft…", "verifica…", "kontrol ediliyor…", "ellenőrzés…", "verificando…", "comprobando…", "sprawdzanie…" },
            new String[] { "online", "verfügbar", "disponibile", "çevrimiçi", "elérhető", "disponível", "disponible", "dostępne" },
            new String[] { "offline", "nicht verfügbar", "non disponibile", "çevrimdışı", "nem elérhető", "indisponível", "no disponible", "niedostępne" },
            new String[] { ". Tap to check again", ". Zum erneuten Prüfen antippen", ". Tocca per verificare di nuovo", ". Tekrar kontrol etmek için dokun", ". Érintsd meg az új ellenőrzéshez", ". Toque para verificar novamente", ". Toca para volver a comprobar", ". Dotknij, aby sprawdzić ponownie" },
            new String[] { "No browser is available", "Kein Browser verfügbar", "Nessun browser disponibile", "Tarayıcı bulunamadı", "Nincs elérhető böngésző", "Nenhum navegador disponível", "No hay ningún navegador disponible", "Brak dostępnej przeglądarki" },
            new String[] { "Cars", "Autos", "Auto", "Arabalar", "Autók", "Carros", "Coches", "Samochody" },
            new String[] { "Tracks", "Strecken", "Piste", "Pistler", "Pályák", "Pistas", "Circuitos", "Trasy" },
            new String[] { "Track Pieces", "Streckenteile", "Elementi della pista", "Pist parçaları", "Pályaelemek", "Peças de pista", "Piezas de circuito", "Elementy tras" },
            new String[] { "Ambience", "Umgebung", "Ambiente", "Ortam", "Környezet", "Ambiente", "Entorno", "Otoczenie" },
            new String[] { "Misc", "Sonstiges", "Varie", "Diğer", "Egyéb", "Diversos", "Varios", "Różne" },
            new String[] { "Mixed", "Gemischt", "Miste", "Karma", "Vegyes", "Mistos", "Mixtos", "Mieszane" },
            new String[] { "More cars. More tracks.", "Mehr Autos. Mehr Strecken.", "Più auto. Più piste.", "Daha çok araba. Daha çok pist.", "Több autó. Több pálya.", "Mais carros. Mais pistas.", "Más coches. Más circuitos.", "Więcej aut. Więcej tras." },
            new String[] { "Discover mods, download them and build your own collection for the next race.", "Entdecke Mods, lade sie herunter und stelle deine Sammlung für das nächste Rennen zusammen.", "Scopri e scarica mod per creare la tua collezione per la prossima gara.", "Modları keşfet, indir ve sonraki yarış için kendi koleksiyonunu oluştur.", "Fedezz fel és tölts le modokat, és állítsd össze saját gyűjteményed a következő versenyre.", "Descubra mods, baixe e monte sua coleção para a próxima corrida.", "Descubre mods, descárgalos y crea tu colección para la próxima carrera.", "Odkrywaj mody, pobieraj je i twórz kolekcję na kolejny wyścig." },
            new String[] { "Open Workshop", "Workshop öffnen", "Apri Workshop", "Workshop'u aç", "Workshop megnyitása", "Abrir Workshop", "Abrir Workshop", "Otwórz Workshop" },
            new String[] { "Renderer", "Renderer", "Motore grafico", "Oluşturucu", "Megjelenítő", "Renderizador", "Renderizador", "Silnik renderujący" },
            new String[] { "Play", "Spielen", "Gioca", "Oyna", "Játék", "Jogar", "Jugar", "Graj" },
            new String[] { "ADDITIONAL SETTINGS", "ZUSÄTZLICHE EINSTELLUNGEN", "IMPOSTAZIONI AGGIUNTIVE", "EK AYARLAR", "TOVÁBBI BEÁLLÍTÁSOK", "CONFIGURAÇÕES ADICIONAIS", "AJUSTES ADICIONALES", "USTAWIENIA DODATKOWE" }
    };
    /**
     * Maps each row's English text to the whole row, so one lookup yields every translation of
     * that string. Matching is exact String equality: "Cancel " with a trailing space, or "cancel"
     * in lower case, finds nothing. Only the static block below writes to this map.
     */
    private static final Map<String, String[]> WORDS = new HashMap<>();

    static {
        // Runs once during class initialization, after the ROWS and WORDS initializers, because
        // static initializers execute in textual order. HashMap.put replaces any earlier value for
        // the same key, so if two rows ever shared element 0, the later row would win and the
        // earlier one could never be reached. Java finishes class initialization before any thread
        // can call get, so every call sees the fully built map, and afterwards the map is only
        // read.
        for (String[] row : ROWS) WORDS.put(row[0], row);
    }

    /**
     * Private, so no instance can be created and all access goes through the static get method.
     */
    private PortText() {}

    /**
     * Returns the display text for key in the resolved language. configured is passed unchanged to
     * the resolver together with the default locale, key is the English literal that doubles as
     * the fallback, and russianText is returned verbatim for Russian. Example: if the language
     * resolves to "german" and key is "Cancel", the map gives the Cancel row, index 1 matches, and
     * the result is "Abbrechen". If key is "Cancel!", no row exists and "Cancel!" comes back
     * unchanged.
     */
    public static String get(String configured, String key, String russianText) {
        // Resolved again on every call, with no caching, so a change to the configured value or to
        // the JVM default locale affects the next call. How resolve weighs the two inputs is
        // decided there, not here; this method only compares its result with "russian" and with
        // the LANGUAGES entries.
        String language = GameLanguage.resolve(configured, Locale.getDefault());
        // Checked before the map lookup, so Russian needs neither a column in ROWS nor a matching
        // key, and the key is ignored entirely. A null russianText would be returned as null here.
        // The constant is on the left of equals, so a null language does not throw; it simply
        // fails this test and every test in the loop.
        if ("russian".equals(language)) return russianText;
        // HashMap accepts a null key and returns null for it, so a null key skips the loop and the
        // method returns that null key at the end.
        String[] row = WORDS.get(key);
        // A null row means the key has no table entry; the loop is skipped and the English key is
        // returned.
        if (row != null) {
            // Linear scan over the eight language names to find the column index; there is no map
            // from language to index, so LANGUAGES order alone decides which column is read.
            for (int i = 0; i < LANGUAGES.length; i++) {
                // Returns the cell at the matched index. Example: language "polish" with key
                // "Play" matches at i = 7 and returns "Graj". Language "english" matches at i = 0
                // and returns row[0], the same text as key. Brazilian reads index 5 and Spanish
                // index 6, so identical-looking neighbouring columns still belong to different
                // languages.
                if (LANGUAGES[i].equals(language)) return row[i];
            }
        }
        // Reached in three cases: the key has no row, the language matches no LANGUAGES entry (for
        // example "french"), or the language is null. In each case the caller's English text is
        // shown instead of an empty label.
        return key;
    }
}
