-- Transit database of Bogota (appID 1), run statement by statement (each ends with ";" at the end
-- of a line) when the app first opens its database. Coordinates are WGS84 degrees.

-- Trunk lines: letter (name), avenue (description), colour.
CREATE TABLE troncal (
  pk_id INTEGER PRIMARY KEY,
  name TEXT NOT NULL,
  description TEXT,
  color TEXT,
  agency TEXT
);

-- TransMilenio stations (fk_troncal > 0) and SITP stops (fk_troncal = 0). A trunk's stations are
-- numbered in their order along it.
CREATE TABLE estacion (
  pk_id INTEGER PRIMARY KEY,
  name TEXT NOT NULL,
  description TEXT,
  latitud REAL,
  longitud REAL,
  fk_troncal INTEGER NOT NULL DEFAULT 0,
  orden INTEGER,
  external_id TEXT
);

-- Routes. agency: TRANSMILENIO, SITP-U (urbano), SITP-C (complementario), SITP-E (especial),
-- ALIMENTADOR.
CREATE TABLE bus (
  pk_id INTEGER PRIMARY KEY,
  name TEXT NOT NULL,
  description TEXT,
  agency TEXT NOT NULL,
  color TEXT,
  external_id TEXT
);

-- The stops of each route; rowid order is travel order. show: 1 stop shown, 0 left out.
-- vagon: the wagon of the station the route stops at.
CREATE TABLE bus_estacion (
  fk_bus INTEGER NOT NULL,
  fk_estacion INTEGER NOT NULL,
  show INTEGER NOT NULL DEFAULT 1,
  vagon TEXT
);

-- When each route runs. dias: L-V Monday to Friday, S Saturday, L-S Monday to Saturday,
-- D-F Sundays and holidays, L-D every day (holidays on a weekday count as D-F).
CREATE TABLE horario (
  fk_bus INTEGER NOT NULL,
  dias TEXT NOT NULL,
  hora_inicio TEXT NOT NULL,
  hora_fin TEXT NOT NULL
);

-- Card points. tipo: 1 recharge, 2 personalisation.
CREATE TABLE recarga (
  pk_id INTEGER PRIMARY KEY,
  name TEXT NOT NULL,
  direccion TEXT,
  latitud REAL,
  longitud REAL,
  tipo INTEGER NOT NULL
);

-- Colombian public holidays, yyyyMMdd.
CREATE TABLE festivo (
  fecha TEXT PRIMARY KEY,
  nombre TEXT
);

INSERT INTO troncal VALUES (1, 'A', 'Caracas', '#0B4DA2', 'TRANSMILENIO');
INSERT INTO troncal VALUES (2, 'B', 'Autopista Norte', '#5DA130', 'TRANSMILENIO');
INSERT INTO troncal VALUES (3, 'F', 'Américas', '#E2231A', 'TRANSMILENIO');

-- Troncal A, Caracas, north to south
INSERT INTO estacion VALUES (1, 'Calle 76', 'Av. Caracas con Calle 76', 4.6630, -74.0610, 1, 1, NULL);
INSERT INTO estacion VALUES (2, 'Calle 72', 'Av. Caracas con Calle 72', 4.6587, -74.0627, 1, 2, NULL);
INSERT INTO estacion VALUES (3, 'Calle 63', 'Av. Caracas con Calle 63', 4.6484, -74.0660, 1, 3, NULL);
INSERT INTO estacion VALUES (4, 'Calle 45', 'Av. Caracas con Calle 45', 4.6324, -74.0695, 1, 4, NULL);
INSERT INTO estacion VALUES (5, 'Calle 26', 'Av. Caracas con Calle 26', 4.6160, -74.0752, 1, 5, NULL);
INSERT INTO estacion VALUES (6, 'Calle 19', 'Av. Caracas con Calle 19', 4.6071, -74.0780, 1, 6, NULL);
INSERT INTO estacion VALUES (7, 'Av. Jiménez', 'Av. Caracas con Av. Jiménez', 4.6030, -74.0797, 1, 7, NULL);
INSERT INTO estacion VALUES (8, 'Tercer Milenio', 'Av. Caracas con Calle 10', 4.5979, -74.0822, 1, 8, NULL);
-- Troncal B, Autopista Norte, north to south
INSERT INTO estacion VALUES (9, 'Portal del Norte', 'Autopista Norte con Calle 174', 4.7546, -74.0463, 2, 1, NULL);
INSERT INTO estacion VALUES (10, 'Toberín', 'Autopista Norte con Calle 166', 4.7466, -74.0477, 2, 2, NULL);
INSERT INTO estacion VALUES (11, 'Calle 146', 'Autopista Norte con Calle 146', 4.7206, -74.0513, 2, 3, NULL);
INSERT INTO estacion VALUES (12, 'Alcalá', 'Autopista Norte con Calle 136', 4.7118, -74.0528, 2, 4, NULL);
INSERT INTO estacion VALUES (13, 'Pepe Sierra', 'Autopista Norte con Calle 116', 4.6980, -74.0550, 2, 5, NULL);
INSERT INTO estacion VALUES (14, 'Calle 100', 'Autopista Norte con Calle 100', 4.6836, -74.0568, 2, 6, NULL);
INSERT INTO estacion VALUES (15, 'Virrey', 'Autopista Norte con Calle 88', 4.6752, -74.0576, 2, 7, NULL);
INSERT INTO estacion VALUES (16, 'Héroes', 'Autopista Norte con Calle 80', 4.6669, -74.0590, 2, 8, NULL);
-- Troncal F, Americas, east to west
INSERT INTO estacion VALUES (17, 'De La Sabana', 'Calle 13 con Carrera 17', 4.6049, -74.0851, 3, 1, NULL);
INSERT INTO estacion VALUES (18, 'Ricaurte', 'Calle 13 con Carrera 30', 4.6120, -74.0947, 3, 2, NULL);
INSERT INTO estacion VALUES (19, 'Zona Industrial', 'Calle 13 con Carrera 38', 4.6190, -74.1045, 3, 3, NULL);
INSERT INTO estacion VALUES (20, 'Puente Aranda', 'Av. Américas con Carrera 50', 4.6268, -74.1130, 3, 4, NULL);
INSERT INTO estacion VALUES (21, 'Marsella', 'Av. Américas con Carrera 69B', 4.6325, -74.1370, 3, 5, NULL);
INSERT INTO estacion VALUES (22, 'Banderas', 'Av. Américas con Carrera 78', 4.6336, -74.1486, 3, 6, NULL);
INSERT INTO estacion VALUES (23, 'Portal de las Américas', 'Av. Américas con Av. Ciudad de Cali', 4.6287, -74.1737, 3, 7, NULL);
-- SITP stops
INSERT INTO estacion VALUES (24, 'Ak 7 - Cl 72', 'Carrera 7 con Calle 72', 4.6565, -74.0565, 0, NULL, NULL);
INSERT INTO estacion VALUES (25, 'Ak 7 - Cl 63', 'Carrera 7 con Calle 63', 4.6478, -74.0593, 0, NULL, NULL);
INSERT INTO estacion VALUES (26, 'Ak 7 - Cl 45', 'Carrera 7 con Calle 45', 4.6320, -74.0632, 0, NULL, NULL);
INSERT INTO estacion VALUES (27, 'Ak 7 - Cl 26', 'Carrera 7 con Calle 26', 4.6140, -74.0692, 0, NULL, NULL);
INSERT INTO estacion VALUES (28, 'Ak 7 - Cl 19', 'Carrera 7 con Calle 19', 4.6051, -74.0714, 0, NULL, NULL);
INSERT INTO estacion VALUES (29, 'Cl 170 - Kr 19', 'Calle 170 con Carrera 19', 4.7512, -74.0385, 0, NULL, NULL);
INSERT INTO estacion VALUES (30, 'Ak 7 - Cl 170', 'Carrera 7 con Calle 170', 4.7495, -74.0262, 0, NULL, NULL);
INSERT INTO estacion VALUES (31, 'Lijacá', 'Carrera 7 con Calle 158', 4.7400, -74.0268, 0, NULL, NULL);
INSERT INTO estacion VALUES (32, 'Patio Bonito', 'Av. Ciudad de Cali con Calle 38 Sur', 4.6350, -74.1790, 0, NULL, NULL);
INSERT INTO estacion VALUES (33, 'Las Margaritas', 'Calle 42 Sur con Carrera 89', 4.6405, -74.1850, 0, NULL, NULL);
INSERT INTO estacion VALUES (34, 'Verbenal', 'Calle 183 con Carrera 16', 4.7660, -74.0395, 0, NULL, NULL);
INSERT INTO estacion VALUES (35, 'San Antonio Norte', 'Calle 183 con Carrera 9', 4.7637, -74.0318, 0, NULL, NULL);
INSERT INTO estacion VALUES (36, 'Babilonia', 'Calle 163 con Carrera 19', 4.7420, -74.0430, 0, NULL, NULL);
INSERT INTO estacion VALUES (37, 'Estrella del Norte', 'Calle 160 con Carrera 17', 4.7395, -74.0402, 0, NULL, NULL);
INSERT INTO estacion VALUES (38, 'Usme Pueblo', 'Plaza de Usme', 4.4745, -74.1272, 0, NULL, NULL);
INSERT INTO estacion VALUES (39, 'La Requilina', 'Vía al Llano, La Requilina', 4.4650, -74.1330, 0, NULL, NULL);
INSERT INTO estacion VALUES (40, 'Olarte', 'Vereda Olarte', 4.4390, -74.1470, 0, NULL, NULL);
INSERT INTO estacion VALUES (41, 'Mochuelo Bajo', 'Vía a Pasquilla, Mochuelo Bajo', 4.5300, -74.1530, 0, NULL, NULL);
INSERT INTO estacion VALUES (42, 'Mochuelo Alto', 'Vereda Mochuelo Alto', 4.5150, -74.1610, 0, NULL, NULL);

INSERT INTO bus VALUES (1, 'B74', 'Tercer Milenio - Portal del Norte', 'TRANSMILENIO', '#5DA130', NULL);
INSERT INTO bus VALUES (2, 'A61', 'Portal del Norte - Tercer Milenio', 'TRANSMILENIO', '#0B4DA2', NULL);
INSERT INTO bus VALUES (3, 'F23', 'Av. Jiménez - Portal de las Américas', 'TRANSMILENIO', '#E2231A', NULL);
INSERT INTO bus VALUES (4, 'A52', 'Portal de las Américas - Av. Jiménez', 'TRANSMILENIO', '#0B4DA2', NULL);
INSERT INTO bus VALUES (5, 'E44', 'Centro - Chapinero por Carrera 7', 'SITP-U', '#2E6DB4', NULL);
INSERT INTO bus VALUES (6, 'T25', 'Chapinero - Centro por Carrera 7', 'SITP-U', '#2E6DB4', NULL);
INSERT INTO bus VALUES (7, '1-5', 'Verbenal - Portal del Norte', 'SITP-C', '#F08A00', NULL);
INSERT INTO bus VALUES (8, '1-4', 'Babilonia - Portal del Norte', 'SITP-C', '#F08A00', NULL);
INSERT INTO bus VALUES (9, 'SE1', 'Usme Pueblo - Olarte', 'SITP-E', '#8E1F48', NULL);
INSERT INTO bus VALUES (10, 'SE2', 'Mochuelo Bajo - Mochuelo Alto', 'SITP-E', '#8E1F48', NULL);
INSERT INTO bus VALUES (11, '2-1', 'Portal del Norte - Lijacá', 'ALIMENTADOR', '#3FA535', NULL);
INSERT INTO bus VALUES (12, '8-3', 'Portal de las Américas - Las Margaritas', 'ALIMENTADOR', '#3FA535', NULL);

-- B74 northbound
INSERT INTO bus_estacion VALUES (1, 8, 1, '1');
INSERT INTO bus_estacion VALUES (1, 7, 1, '1');
INSERT INTO bus_estacion VALUES (1, 5, 1, '2');
INSERT INTO bus_estacion VALUES (1, 4, 1, '2');
INSERT INTO bus_estacion VALUES (1, 2, 1, '1');
INSERT INTO bus_estacion VALUES (1, 16, 1, '2');
INSERT INTO bus_estacion VALUES (1, 14, 1, '1');
INSERT INTO bus_estacion VALUES (1, 12, 1, '1');
INSERT INTO bus_estacion VALUES (1, 10, 1, '2');
INSERT INTO bus_estacion VALUES (1, 9, 1, '3');
-- A61 southbound
INSERT INTO bus_estacion VALUES (2, 9, 1, '1');
INSERT INTO bus_estacion VALUES (2, 10, 1, '1');
INSERT INTO bus_estacion VALUES (2, 11, 1, '2');
INSERT INTO bus_estacion VALUES (2, 13, 1, '1');
INSERT INTO bus_estacion VALUES (2, 14, 1, '2');
INSERT INTO bus_estacion VALUES (2, 15, 1, '1');
INSERT INTO bus_estacion VALUES (2, 16, 1, '1');
INSERT INTO bus_estacion VALUES (2, 1, 1, '2');
INSERT INTO bus_estacion VALUES (2, 3, 1, '1');
INSERT INTO bus_estacion VALUES (2, 4, 1, '1');
INSERT INTO bus_estacion VALUES (2, 5, 1, '1');
INSERT INTO bus_estacion VALUES (2, 6, 1, '2');
INSERT INTO bus_estacion VALUES (2, 7, 1, '2');
INSERT INTO bus_estacion VALUES (2, 8, 1, '2');
-- F23 westbound
INSERT INTO bus_estacion VALUES (3, 7, 1, '3');
INSERT INTO bus_estacion VALUES (3, 17, 1, '1');
INSERT INTO bus_estacion VALUES (3, 18, 1, '1');
INSERT INTO bus_estacion VALUES (3, 19, 1, '1');
INSERT INTO bus_estacion VALUES (3, 20, 1, '2');
INSERT INTO bus_estacion VALUES (3, 21, 1, '1');
INSERT INTO bus_estacion VALUES (3, 22, 1, '2');
INSERT INTO bus_estacion VALUES (3, 23, 1, '4');
-- A52 eastbound
INSERT INTO bus_estacion VALUES (4, 23, 1, '5');
INSERT INTO bus_estacion VALUES (4, 22, 1, '1');
INSERT INTO bus_estacion VALUES (4, 20, 1, '1');
INSERT INTO bus_estacion VALUES (4, 18, 1, '2');
INSERT INTO bus_estacion VALUES (4, 17, 1, '2');
INSERT INTO bus_estacion VALUES (4, 7, 1, '3');
-- E44
INSERT INTO bus_estacion VALUES (5, 28, 1, NULL);
INSERT INTO bus_estacion VALUES (5, 27, 1, NULL);
INSERT INTO bus_estacion VALUES (5, 26, 1, NULL);
INSERT INTO bus_estacion VALUES (5, 25, 1, NULL);
INSERT INTO bus_estacion VALUES (5, 24, 1, NULL);
-- T25
INSERT INTO bus_estacion VALUES (6, 24, 1, NULL);
INSERT INTO bus_estacion VALUES (6, 25, 1, NULL);
INSERT INTO bus_estacion VALUES (6, 26, 1, NULL);
INSERT INTO bus_estacion VALUES (6, 27, 1, NULL);
INSERT INTO bus_estacion VALUES (6, 28, 1, NULL);
-- 1-5
INSERT INTO bus_estacion VALUES (7, 34, 1, NULL);
INSERT INTO bus_estacion VALUES (7, 35, 1, NULL);
INSERT INTO bus_estacion VALUES (7, 30, 1, NULL);
INSERT INTO bus_estacion VALUES (7, 29, 1, NULL);
-- 1-4
INSERT INTO bus_estacion VALUES (8, 36, 1, NULL);
INSERT INTO bus_estacion VALUES (8, 37, 1, NULL);
INSERT INTO bus_estacion VALUES (8, 29, 1, NULL);
-- SE1
INSERT INTO bus_estacion VALUES (9, 38, 1, NULL);
INSERT INTO bus_estacion VALUES (9, 39, 1, NULL);
INSERT INTO bus_estacion VALUES (9, 40, 1, NULL);
-- SE2
INSERT INTO bus_estacion VALUES (10, 41, 1, NULL);
INSERT INTO bus_estacion VALUES (10, 42, 1, NULL);
-- 2-1
INSERT INTO bus_estacion VALUES (11, 9, 1, NULL);
INSERT INTO bus_estacion VALUES (11, 29, 1, NULL);
INSERT INTO bus_estacion VALUES (11, 30, 1, NULL);
INSERT INTO bus_estacion VALUES (11, 31, 1, NULL);
-- 8-3
INSERT INTO bus_estacion VALUES (12, 23, 1, NULL);
INSERT INTO bus_estacion VALUES (12, 32, 1, NULL);
INSERT INTO bus_estacion VALUES (12, 33, 1, NULL);

INSERT INTO horario VALUES (1, 'L-V', '04:30', '23:00');
INSERT INTO horario VALUES (1, 'S', '05:00', '23:00');
INSERT INTO horario VALUES (1, 'D-F', '05:30', '22:00');
INSERT INTO horario VALUES (2, 'L-V', '05:00', '21:00');
INSERT INTO horario VALUES (2, 'S', '06:00', '20:00');
INSERT INTO horario VALUES (3, 'L-D', '04:30', '23:00');
INSERT INTO horario VALUES (4, 'L-D', '04:30', '23:00');
INSERT INTO horario VALUES (5, 'L-V', '05:00', '22:00');
INSERT INTO horario VALUES (5, 'S', '05:00', '21:00');
INSERT INTO horario VALUES (5, 'D-F', '06:00', '20:00');
INSERT INTO horario VALUES (6, 'L-V', '05:00', '22:00');
INSERT INTO horario VALUES (6, 'S', '05:00', '21:00');
INSERT INTO horario VALUES (6, 'D-F', '06:00', '20:00');
INSERT INTO horario VALUES (7, 'L-S', '05:00', '21:30');
INSERT INTO horario VALUES (8, 'L-S', '05:00', '21:30');
INSERT INTO horario VALUES (9, 'L-V', '05:30', '19:00');
INSERT INTO horario VALUES (10, 'L-V', '05:30', '19:00');
INSERT INTO horario VALUES (10, 'S', '06:00', '14:00');
INSERT INTO horario VALUES (11, 'L-S', '04:30', '23:00');
INSERT INTO horario VALUES (11, 'D-F', '05:30', '22:00');
INSERT INTO horario VALUES (12, 'L-S', '04:30', '23:00');
INSERT INTO horario VALUES (12, 'D-F', '05:30', '22:00');

INSERT INTO recarga VALUES (1, 'Taquilla Portal del Norte', 'Autopista Norte con Calle 174', 4.7546, -74.0463, 1);
INSERT INTO recarga VALUES (2, 'Taquilla Calle 100', 'Autopista Norte con Calle 100', 4.6836, -74.0568, 1);
INSERT INTO recarga VALUES (3, 'Taquilla Calle 72', 'Av. Caracas con Calle 72', 4.6587, -74.0627, 1);
INSERT INTO recarga VALUES (4, 'Taquilla Calle 45', 'Av. Caracas con Calle 45', 4.6324, -74.0695, 1);
INSERT INTO recarga VALUES (5, 'Taquilla Av. Jiménez', 'Av. Caracas con Av. Jiménez', 4.6030, -74.0797, 1);
INSERT INTO recarga VALUES (6, 'Taquilla Portal de las Américas', 'Av. Américas con Av. Ciudad de Cali', 4.6287, -74.1737, 1);
INSERT INTO recarga VALUES (7, 'Personalización Portal del Norte', 'Autopista Norte con Calle 174', 4.7549, -74.0460, 2);
INSERT INTO recarga VALUES (8, 'Personalización Portal de las Américas', 'Av. Américas con Av. Ciudad de Cali', 4.6290, -74.1733, 2);
INSERT INTO recarga VALUES (9, 'Personalización SuperCADE CAD', 'Carrera 30 No. 25-90', 4.6270, -74.0840, 2);

INSERT INTO festivo VALUES ('20260101', 'Año Nuevo');
INSERT INTO festivo VALUES ('20260112', 'Día de los Reyes Magos');
INSERT INTO festivo VALUES ('20260323', 'Día de San José');
INSERT INTO festivo VALUES ('20260402', 'Jueves Santo');
INSERT INTO festivo VALUES ('20260403', 'Viernes Santo');
INSERT INTO festivo VALUES ('20260501', 'Día del Trabajo');
INSERT INTO festivo VALUES ('20260518', 'Ascensión del Señor');
INSERT INTO festivo VALUES ('20260608', 'Corpus Christi');
INSERT INTO festivo VALUES ('20260615', 'Sagrado Corazón');
INSERT INTO festivo VALUES ('20260629', 'San Pedro y San Pablo');
INSERT INTO festivo VALUES ('20260720', 'Día de la Independencia');
INSERT INTO festivo VALUES ('20260807', 'Batalla de Boyacá');
INSERT INTO festivo VALUES ('20260817', 'Asunción de la Virgen');
INSERT INTO festivo VALUES ('20261012', 'Día de la Raza');
INSERT INTO festivo VALUES ('20261102', 'Todos los Santos');
INSERT INTO festivo VALUES ('20261116', 'Independencia de Cartagena');
INSERT INTO festivo VALUES ('20261208', 'Inmaculada Concepción');
INSERT INTO festivo VALUES ('20261225', 'Navidad');
INSERT INTO festivo VALUES ('20270101', 'Año Nuevo');
INSERT INTO festivo VALUES ('20270111', 'Día de los Reyes Magos');
INSERT INTO festivo VALUES ('20270322', 'Día de San José');
INSERT INTO festivo VALUES ('20270325', 'Jueves Santo');
INSERT INTO festivo VALUES ('20270326', 'Viernes Santo');
INSERT INTO festivo VALUES ('20270501', 'Día del Trabajo');
INSERT INTO festivo VALUES ('20270510', 'Ascensión del Señor');
INSERT INTO festivo VALUES ('20270531', 'Corpus Christi');
INSERT INTO festivo VALUES ('20270607', 'Sagrado Corazón');
INSERT INTO festivo VALUES ('20270705', 'San Pedro y San Pablo');
INSERT INTO festivo VALUES ('20270720', 'Día de la Independencia');
INSERT INTO festivo VALUES ('20270807', 'Batalla de Boyacá');
INSERT INTO festivo VALUES ('20270816', 'Asunción de la Virgen');
INSERT INTO festivo VALUES ('20271018', 'Día de la Raza');
INSERT INTO festivo VALUES ('20271101', 'Todos los Santos');
INSERT INTO festivo VALUES ('20271115', 'Independencia de Cartagena');
INSERT INTO festivo VALUES ('20271208', 'Inmaculada Concepción');
INSERT INTO festivo VALUES ('20271225', 'Navidad');
